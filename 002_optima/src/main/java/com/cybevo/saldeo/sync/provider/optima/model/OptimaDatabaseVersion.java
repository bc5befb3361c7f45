package com.cybevo.saldeo.sync.provider.optima.model;

/**
 * Profiles of the ERP's database. The version number is compared with the digits of the
 * database's version text ("2017.1.3" gives 201713); the highest number not above it wins. The
 * profile is the provider name reported to the host.
 */
public enum OptimaDatabaseVersion {

    /**
     * Every version before 2016, and the fallback.
     */
    OPTIMA(0, "COMARCHOPTIMA_XML"),
    /**
     * From "2016.0.0" on, read in the same three-part layout as 201600.
     */
    OPTIMA_2016(201600, "COMARCHOPTIMA_2016_XML");

    private final int version;

    private final String profile;

    OptimaDatabaseVersion(int version, String profile) {
        this.version = version;
        this.profile = profile;
    }

    public int getVersion() {
        return version;
    }

    public String getProfile() {
        return profile;
    }

    public static OptimaDatabaseVersion getDefault() {
        return OPTIMA;
    }
}

package com.cybevo.saldeo.sync.provider.optima.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The EU states whose VAT-number prefix the ERP stores in Knt_NipKraj, each with that prefix and
 * its ISO 3166 alpha-2 code. The two differ only for Greece (EL and GR).
 */
public enum OptimaCountry {

    AUSTRIA("AT", "AT"),
    BELGIUM("BE", "BE"),
    BULGARIA("BG", "BG"),
    CROATIA("HR", "HR"),
    CYPRUS("CY", "CY"),
    CZECHIA("CZ", "CZ"),
    DENMARK("DK", "DK"),
    ESTONIA("EE", "EE"),
    FINLAND("FI", "FI"),
    FRANCE("FR", "FR"),
    GERMANY("DE", "DE"),
    GREECE("EL", "GR"),
    HUNGARY("HU", "HU"),
    IRELAND("IE", "IE"),
    ITALY("IT", "IT"),
    LATVIA("LV", "LV"),
    LITHUANIA("LT", "LT"),
    LUXEMBOURG("LU", "LU"),
    MALTA("MT", "MT"),
    NETHERLANDS("NL", "NL"),
    POLAND("PL", "PL"),
    PORTUGAL("PT", "PT"),
    ROMANIA("RO", "RO"),
    SLOVAKIA("SK", "SK"),
    SLOVENIA("SI", "SI"),
    SPAIN("ES", "ES"),
    SWEDEN("SE", "SE");

    private static final Map<String, String> ISO_BY_OPTIMA_CODE = new HashMap<>();

    static {
        for (OptimaCountry country : values()) {
            ISO_BY_OPTIMA_CODE.put(country.optimaCountryCode, country.iso3166a2);
            ISO_BY_OPTIMA_CODE.put(country.iso3166a2, country.iso3166a2);
        }
    }

    private final String optimaCountryCode;

    private final String iso3166a2;

    OptimaCountry(String optimaCountryCode, String iso3166a2) {
        this.optimaCountryCode = optimaCountryCode;
        this.iso3166a2 = iso3166a2;
    }

    /**
     * The VAT-number prefix, upper case, e.g. "EL".
     */
    public String getOptimaCountryCode() {
        return optimaCountryCode;
    }

    /**
     * The ISO 3166 alpha-2 code, e.g. "GR".
     */
    public String getIso3166a2() {
        return iso3166a2;
    }

    /**
     * Maps a VAT-number prefix or an ISO code (exact, upper case) to its ISO code; null when unknown.
     */
    public static String getIso3166a2(String optimaCountryCode) {
        return ISO_BY_OPTIMA_CODE.get(optimaCountryCode);
    }
}

/*
 * Holds the chosen Optima database version together with a map from version to export strategy.
 * OptimaProfileVersionInitializer fills both, and callers then ask
 * getProfileDocumentExportStrategy for the strategy matching the chosen version.
 */
package com.cybevo.saldeo.sync.provider.optima.domain.init;

import com.cybevo.saldeo.sync.provider.optima.model.OptimaDatabaseVersion;

import java.util.HashMap;
import java.util.Map;

public class OptimaProfileVersionInitResult {

    private OptimaDatabaseVersion profileVersion;

    /**
     * Starts as an empty HashMap so the initializer can put into it directly without calling the
     * setter.
     */
    private Map<OptimaDatabaseVersion, OptimaDocumentExportProfileStrategy> profileDocumentExportStrategies = new HashMap<>();

    public OptimaDatabaseVersion getProfileVersion() {
        return profileVersion;
    }

    public void setProfileVersion(OptimaDatabaseVersion profileVersion) {
        this.profileVersion = profileVersion;
    }

    /**
     * Enum constants are singletons, so the identity comparison is enough; a null version gives
     * false.
     */
    public boolean isOptima2016Profile() {
        return profileVersion == OptimaDatabaseVersion.OPTIMA_2016;
    }

    public Map<OptimaDatabaseVersion, OptimaDocumentExportProfileStrategy> getProfileDocumentExportStrategies() {
        return profileDocumentExportStrategies;
    }

    public void setProfileDocumentExportStrategies(Map<OptimaDatabaseVersion, OptimaDocumentExportProfileStrategy> profileDocumentExportStrategies) {
        this.profileDocumentExportStrategies = profileDocumentExportStrategies;
    }

    /**
     * Looks up the strategy for the current version. The result is null when no strategy was
     * registered under that version, including when the version is null.
     */
    public OptimaDocumentExportProfileStrategy getProfileDocumentExportStrategy() {
        return profileDocumentExportStrategies.get(profileVersion);
    }

}

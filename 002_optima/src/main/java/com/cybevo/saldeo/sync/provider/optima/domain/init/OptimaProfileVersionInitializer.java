/*
 * Picks the Optima database version for a connection and builds the result holding each version's
 * export strategy. It queries the version and falls back to OptimaDatabaseVersion.getDefault() on
 * any exception. It always registers the plain strategy under OPTIMA and adds the 2016 strategy
 * only if Jackson's ObjectMapper can be loaded. Without Jackson it overrides the version with
 * OPTIMA, so the strategy lookup lands on the one registered strategy instead of the JSON-based
 * 2016 one.
 */
package com.cybevo.saldeo.sync.provider.optima.domain.init;

import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaDatabaseVersion;
import com.cybevo.saldeo.sync.provider.optima.query.ProfileToDatabaseVersionQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimaProfileVersionInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(OptimaProfileVersionInitializer.class);

    public OptimaProfileVersionInitResult initialize(OptimaConnectionParameter connectionParameter) {
        OptimaProfileVersionInitResult result = new OptimaProfileVersionInitResult();

        OptimaDatabaseVersion version;
        try {
            // Any exception from the query, not just a checked one, triggers the default fallback,
            // so initialize itself does not throw from here.
            version = new ProfileToDatabaseVersionQuery(connectionParameter).execute();
        } catch (Exception e) {
            version = OptimaDatabaseVersion.getDefault();
            LOG.warn("Unable to figure out Optima accounting profile. Returning default={}", version.getProfile());
            // Logs the full stack trace at error level, after the warning that names the default
            // profile.
            LOG.error(e.getMessage(), e);
        }
        result.setProfileVersion(version);

        // Optima (without JSON)
        OptimaDocumentExportProfileStrategy optimaDocumentExportProfileStrategy = new OptimaDocumentExportProfileStrategyImpl();
        // Registered unconditionally, so OPTIMA always has a strategy even when Jackson is
        // missing.
        result.getProfileDocumentExportStrategies().put(OptimaDatabaseVersion.OPTIMA, optimaDocumentExportProfileStrategy);

        // Optima 2016 (with JSON)
        if (hasJsonImplementation()) {
            result.getProfileDocumentExportStrategies().put(OptimaDatabaseVersion.OPTIMA_2016, new Optima2016DocumentExportProfileStrategyImpl());
        } else {
            // Overrides whatever version the query or the default produced, since the 2016
            // strategy was not registered and would otherwise resolve to null.
            result.setProfileVersion(OptimaDatabaseVersion.OPTIMA);
        }

        LOG.debug("Provider Name: Selected Profile = {}", result.getProfileVersion());

        return result;
    }

    private boolean hasJsonImplementation() {
        // check jackson in classpath

        boolean hasJson = true;
        try {
            // Loads ObjectMapper by name, so the check compiles and runs without a direct
            // reference to Jackson. Only ClassNotFoundException is treated as absence.
            Class.forName("com.fasterxml.jackson.databind.ObjectMapper");
        } catch (ClassNotFoundException e) {
            hasJson = false;
            LOG.debug("No JSON implementation in classpath. Revert to OPTIMA strategy.");
        }

        return hasJson;
    }

}

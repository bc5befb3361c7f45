/*
 * Runs RaportListQuery for a company and turns the resulting OptimaRaportResult into a one-entry
 * string map keyed by OptimaRaportResult.NAME, with the JSON as the value. Used by the 2016 export
 * strategy to pass reports as a document export parameter.
 */
package com.cybevo.saldeo.sync.provider.optima.domain.init;

import com.cybevo.saldeo.sync.provider.optima.domain.OptimaRaportResult;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.query.RaportListQuery;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimaBankCashReportsFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(OptimaBankCashReportsFetcher.class);

    public static Map<String, String> getBankCashReports(String companyProgramId, OptimaConnectionParameter connectionParameter) throws OptimaProviderException {
        // This call is outside the try block, so a query failure propagates to the caller instead
        // of being swallowed.
        OptimaRaportResult raport = new RaportListQuery(connectionParameter, companyProgramId).execute();

        /*
         * Reports are serialized to JSON and put into the map under the key "OptimaRaportResult".
         */
        ObjectMapper jsonMapper = new ObjectMapper();
        Map<String, String> raportMap = new HashMap<>();
        // A serialization failure is caught and only logged at debug level. The map is then
        // returned empty, so callers must allow for the key being absent.
        try {
            raportMap.put(OptimaRaportResult.NAME, jsonMapper.writerFor(OptimaRaportResult.class).writeValueAsString(raport));
            // Logs the full JSON text, which can be large for companies with many reports.
            LOG.debug("{}; All raports in JSON: {}", companyProgramId, raportMap.get(OptimaRaportResult.NAME));
        } catch (Exception e) {
            LOG.debug(companyProgramId + "; Error when trying serialize Optima Raports to JSON", e);
        }

        return raportMap;
    }

}

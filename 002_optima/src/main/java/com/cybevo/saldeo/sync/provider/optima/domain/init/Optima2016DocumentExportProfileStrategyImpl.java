/*
 * Export strategy registered for OPTIMA_2016. It fetches the bank and cash reports as JSON and
 * wraps them in a single DocumentExport whose parameters hold that JSON under the
 * OptimaRaportResult.NAME key.
 */
package com.cybevo.saldeo.sync.provider.optima.domain.init;

import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExport;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Optima2016DocumentExportProfileStrategyImpl implements OptimaDocumentExportProfileStrategy {

    @Override
    public List<DocumentExport> export(String companyProgramId, OptimaConnectionParameter connectionParameter) throws OptimaProviderException {
        // Bank and cash reports are passed as JSON in the parameters of a single export entry
        Map<String, String> bankCashReports = OptimaBankCashReportsFetcher.getBankCashReports(companyProgramId, connectionParameter);

        DocumentExport documentExport = new DocumentExport();
        // Copies every fetched entry in. If serialization failed, the fetched map is empty and the
        // export carries no report parameter.
        documentExport.getParameters().putAll(bankCashReports);

        // The returned list always has exactly one entry.
        List<DocumentExport> documentExports = new ArrayList<>(1);
        documentExports.add(documentExport);

        return documentExports;
    }

}

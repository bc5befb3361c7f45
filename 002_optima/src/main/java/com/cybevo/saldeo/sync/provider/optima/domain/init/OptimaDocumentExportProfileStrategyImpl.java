/*
 * Export strategy registered for OptimaDatabaseVersion.OPTIMA. It delegates entirely to
 * DocumentExportListQuery and returns that query's list unchanged, without reading reports or
 * producing JSON as the 2016 strategy does.
 */
package com.cybevo.saldeo.sync.provider.optima.domain.init;

import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExport;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.query.DocumentExportListQuery;

import java.util.List;

public class OptimaDocumentExportProfileStrategyImpl implements OptimaDocumentExportProfileStrategy {

    @Override
    public List<DocumentExport> export(String companyProgramId, OptimaConnectionParameter connectionParameter) throws OptimaProviderException {
        return new DocumentExportListQuery(connectionParameter, companyProgramId).execute();
    }

}

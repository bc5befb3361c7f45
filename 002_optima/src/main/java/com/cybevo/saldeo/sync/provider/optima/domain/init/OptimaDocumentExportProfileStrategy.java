/*
 * Strategy contract that produces document export entries from a company program id and connection
 * parameters. OptimaProfileVersionInitResult maps each database version to one implementation.
 */
package com.cybevo.saldeo.sync.provider.optima.domain.init;

import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExport;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;

import java.util.List;

public interface OptimaDocumentExportProfileStrategy {

    List<DocumentExport> export(String companyProgramId, OptimaConnectionParameter connectionParameter) throws OptimaProviderException;

}

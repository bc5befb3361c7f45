/*
 * Lists one company's bank records as export entries, each built from the record's import row id
 * and description. The company id is first checked against the company list, and an exception is
 * thrown before any bank query runs when it is absent. The bank query then keeps settled records
 * whose modification time is after a point two months before now.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyInfo;
import com.cybevo.saldeo.sync.provider.commons.domain.export.DocumentExport;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.CompanyInfoStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallbackList;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallbackList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get from optima list of {@link DocumentExport} built from settled bank records modified in the last two months.
 *
 */
public class DocumentExportListQuery extends OptimaConnectionCallbackList<DocumentExport> {

    private static Logger LOG = LoggerFactory.getLogger(DocumentExportListQuery.class);

    private String companyProgramId;
    /**
     * The %s takes the company id as the database name; the single placeholder is the lower bound
     * on the modification time, compared with a strict greater-than.
     */
    private static final String QUERY = "select BZp_ImportRowId, BZp_Opis from [%s].CDN.BnkZapisy where " +
            "BZp_TS_Mod > ? and BZp_Rozliczono=1";

    public DocumentExportListQuery(OptimaConnectionParameter connParam, String companyProgramId) {
        super(connParam);
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected List<DocumentExport> callback(final Connection con) throws OptimaProviderException {
        List<CompanyInfo> companies = new CompanyInfoStatement(con, connParam).execute();
        boolean companyExists = false;
        // Scans the whole list without stopping; only whether any entry matches matters.
        for (CompanyInfo cd : companies) {
            if (cd.getCompanyProgramId().equals(companyProgramId)) {
                companyExists = true;
            }
        }
        if (!companyExists) {
            throw new OptimaProviderException(String.format("The company with id %s not exist", companyProgramId));
        }

        // An anonymous statement callback runs the bank query, and the list from its execute() is
        // returned directly.
        return new OptimaStatementCallbackList<DocumentExport>() {

            @Override
            protected List<DocumentExport> callback() throws SQLException, OptimaProviderException {
                List<DocumentExport> result = new ArrayList<DocumentExport>();
                //Export time is taken to be -2 months
                Date from = DateUtils.addMonths(new Date(), -2);
                String query = String.format(QUERY, companyProgramId);
                // %tD prints the date as month/day/year; it is used only in the log line.
                LOG.debug(String.format("Execute query: %s params: %tD", query, from));
                ps = con.prepareStatement(query);
                ps.setDate(1, new java.sql.Date(from.getTime()));
                resultSet = ps.executeQuery();
                while (resultSet.next()) {
                    // One entry per row, with columns 1 and 2 passed to DocumentExport.create in
                    // that order.
                    result.add(DocumentExport.create(resultSet.getString(1), resultSet.getString(2)));
                }
                LOG.debug("Documents found size: " + result.size());
                return result;
            }

            @Override
            protected Logger getLogger() {
                return LOG;
            }
        }.execute();
    }
}

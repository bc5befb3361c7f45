/*
 * Reads the details of one company from the database named by its company program id. callback
 * runs CompanyDetailsStatement on the connection supplied by the base class. The statement selects
 * the Firma row with the highest Frm_GIDNumer and hands it to CompanyBuilder, which maps its
 * columns onto a CompanyDetails. When the table has no rows, an XlProviderException is thrown
 * instead.
 */
package com.cybevo.saldeo.sync.provider.xl.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.SourceCompanyProgramId;
import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyDetails;
import com.cybevo.saldeo.sync.provider.xl.callback.XlConnectionCallback;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.util.XlProviderUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyDetailsQuery extends XlConnectionCallback<CompanyDetails> {

    private static final Logger LOG = LoggerFactory.getLogger(CompanyDetailsQuery.class);

    private final String companyProgramId;

    public CompanyDetailsQuery(final XlConnectionParameter connectionParameter, final String companyProgramId) {
        super(connectionParameter);
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected CompanyDetails callback(final Connection connection) throws XlProviderException {
        return new CompanyDetailsStatement(connection, companyProgramId, connectionParameter).execute();
    }

    /**
     * Builds and runs the query on the connection passed in and does not close that connection
     * itself.
     */
    private static class CompanyDetailsStatement extends XlStatementCallback<CompanyDetails> {

        private static final Logger LOG = LoggerFactory.getLogger(CompanyDetailsStatement.class);

        /**
         * Both placeholders take the same database name. The subquery picks the highest
         * Frm_GIDNumer, and only the first matching row is read.
         */
        private static final String QUERY = "SELECT Frm_GIDFirma, Frm_Nazwa1, Frm_Nazwa2, Frm_Nazwa3, Frm_Nazwa4, Frm_Ulica,"
            + " Frm_Miasto, Frm_KodP, Frm_NIP, Frm_Email, Frm_Telefon1, Frm_CzasModyfikacji"
            + " FROM [%s].CDN.Firma WHERE Frm_GIDNumer = (SELECT MAX(Frm_GIDNumer) FROM [%s].CDN.Firma)";

        private final Connection connection;

        private final XlConnectionParameter connectionParameter;

        private final String companyProgramId;

        public CompanyDetailsStatement(final Connection connection, final String companyProgramId, final XlConnectionParameter connectionParameter) {
            this.connection = connection;
            this.companyProgramId = companyProgramId;
            this.connectionParameter = connectionParameter;
        }

        @Override
        protected CompanyDetails callback(final StatementContext context) throws SQLException, XlProviderException {
            // database name goes into a bracketed identifier, so closing brackets are doubled
            final String quotedProgramId = StringUtils.replace(companyProgramId, "]", "]]");
            // Example: program id "a]b" is quoted as "a]]b", giving FROM [a]]b].CDN.Firma in both
            // places.
            final String query = String.format(QUERY, quotedProgramId, quotedProgramId);
            context.setPreparedStatement(connection.prepareStatement(query));
            final PreparedStatement ps = context.getPreparedStatement();
            LOG.debug("Executing query = {}", query);
            context.setResultSet(ps.executeQuery());

            final ResultSet resultSet = context.getResultSet();
            // An empty result is reported as an XlProviderException carrying the program id.
            if (resultSet.next()) {
                return CompanyBuilder.buildCompany(resultSet, companyProgramId);
            } else {
                throw new XlProviderException("The company does not exist; id = " + companyProgramId);
            }
        }

    }

    public static abstract class CompanyBuilder {

        /**
         * Builds a CompanyDetails from the current row of rs, so the caller must already have
         * advanced it with next. The source id carries only the company program id, with null as
         * its first argument. Text columns are trimmed and blank values become null. The full name
         * joins Frm_Nazwa1 to Frm_Nazwa4 through joinWithSpaceAndTrimToNull, while the short name
         * is Frm_Nazwa1 alone.
         */
        public static CompanyDetails buildCompany(final ResultSet rs, final String companyProgramId) throws SQLException {
            final CompanyDetails company = new CompanyDetails();
            final SourceCompanyProgramId sourceCompanyProgramId = SourceCompanyProgramId.newInstance(null, companyProgramId);
            company.setSourceCompanyProgramId(sourceCompanyProgramId);
            final String nazwa1 = rs.getString("Frm_Nazwa1");
            company.setFullname(XlProviderUtils.joinWithSpaceAndTrimToNull(nazwa1, rs.getString("Frm_Nazwa2"), rs.getString("Frm_Nazwa3"),
                rs.getString("Frm_Nazwa4")));
            company.setShortName(StringUtils.trimToNull(nazwa1));
            company.setStreet(StringUtils.trimToNull(rs.getString("Frm_Ulica")));
            company.setCity(StringUtils.trimToNull(rs.getString("Frm_Miasto")));
            company.setPostcode(StringUtils.trimToNull(rs.getString("Frm_KodP")));
            company.setVatNumber(StringUtils.trimToNull(rs.getString("Frm_NIP")));
            company.setEmail(StringUtils.trimToNull(rs.getString("Frm_Email")));
            company.setTelephone(StringUtils.trimToNull(rs.getString("Frm_Telefon1")));
            LOG.debug("Company built [programId={}, shortName={}]", company.getSourceCompanyProgramId() != null
                ? company.getSourceCompanyProgramId().getCompanyProgramId() : null, company.getShortName());
            return company;
        }

    }

}

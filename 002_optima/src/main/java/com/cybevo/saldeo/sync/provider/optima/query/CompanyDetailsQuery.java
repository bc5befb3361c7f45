/*
 * Resolves one company's details in two steps. The company list is read first to confirm that the
 * id exists and to take its short name. A second query then reads the company's own settings table
 * for the VAT number, name, address and phone. The inner statement fills the same CompanyDetails
 * object that the outer callback created, and both steps run on the one connection passed to
 * callback. A missing company stops the work before the second query runs.
 */
package com.cybevo.saldeo.sync.provider.optima.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.SourceCompanyProgramId;
import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyDetails;
import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyInfo;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.statement.CompanyInfoStatement;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaConnectionCallback;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallback;
import com.cybevo.saldeo.sync.provider.optima.util.StreetHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the company exists in Optima. If yes, returns details about it {@link CompanyDetails}, otherwise
 * throws {@link OptimaProviderException}.
 *
 */
public final class CompanyDetailsQuery extends OptimaConnectionCallback<CompanyDetails> {
    private final String companyProgramId;
    private static final Logger LOG = LoggerFactory.getLogger(CompanyDetailsQuery.class);

    public CompanyDetailsQuery(OptimaConnectionParameter connParam, String companyProgramId) {
        super(connParam);
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected CompanyDetails callback(final Connection con) throws OptimaProviderException {
        // Reads every company visible through the connection parameters; the id is then looked up
        // in memory.
        List<CompanyInfo> companies = new CompanyInfoStatement(con, connParam).execute();

        CompanyInfo companyDetails = null;
        // The loop does not stop at a match, so if two entries share the id the last one wins.
        for (CompanyInfo cd : companies) {
            if (cd.getCompanyProgramId().equals(companyProgramId)) {
                companyDetails = cd;
            }
        }

        if (companyDetails == null) {
            throw new OptimaProviderException(String.format("The company with id %s not exist", companyProgramId));
        }

        CompanyDetails apiCompanyDetails = new CompanyDetails();
        apiCompanyDetails.setShortName(companyDetails.getShortName());
        // Only the program id is filled in; the first argument is passed as null.
        apiCompanyDetails.setSourceCompanyProgramId(SourceCompanyProgramId.newInstance(null,
                companyDetails.getCompanyProgramId()));

        // The id stored just above is what the inner statement later uses to name the company
        // database in its query.
        return new CompanyDetailsStatement(apiCompanyDetails, con).execute();
    }

    /**
     * Fetch {@link CompanyDetails} from Optima by querying table cdn.Firma with parameter type inside company table.
     * <p>
     * Below you can find list of parameters (fir_Numer):
     * <ul>
     * <li>1101 - NIP</li>
     * <li>1167 - NIP UE (only logged)</li>
     * <li>1156 - 1st part of name</li>
     * <li>1157 - 2nd part of name</li>
     * <li>1149 - 1st part of street</li>
     * <li>1150 - 2nd part of street</li>
     * <li>1151 - 3rd part of street</li>
     * <li>1153 - postcode</li>
     * <li>1152 - city</li>
     * <li>1155 - phone</li>
     * </ul>
     */
    private final class CompanyDetailsStatement extends OptimaStatementCallback<CompanyDetails> {

        private final CompanyDetails companyDetails;

        private final Connection con;

        /**
         * The %s is replaced by the company program id as the database name, and the ten
         * placeholders take the ten setting numbers bound in callback.
         */
        final String COMPANIES_DETAILS_QUERY = "select Fir_Numer, Fir_Wartosc from [%s].CDN.Firma " +
                "where Fir_Numer in (?,?,?,?,?,?,?,?,?,?)";

        private static final int NIP = 1101;
        private static final int NIP_UE = 1167;
        private static final int NAME_PART_1 = 1156;
        private static final int NAME_PART_2 = 1157;
        private static final int STREET_PART_1 = 1149;
        private static final int STREET_PART_2 = 1150;
        private static final int STREET_PART_3 = 1151;
        private static final int CITY = 1152;
        private static final int TELEPHONE = 1155;
        private static final int POSTCODE = 1153;

        private CompanyDetailsStatement(CompanyDetails companyDetails, Connection con) {
            this.companyDetails = companyDetails;
            this.con = con;
        }

        @Override
        protected CompanyDetails callback() throws SQLException {
            String query = String.format(COMPANIES_DETAILS_QUERY, companyDetails.getSourceCompanyProgramId()
                    .getCompanyProgramId());
            LOG.debug("Execute query: " + query);
            // ps and resultSet are inherited fields assigned here, not local variables.
            ps = con.prepareStatement(query);
            ps.setInt(1, NIP);
            ps.setInt(2, NIP_UE);
            ps.setInt(3, NAME_PART_1);
            ps.setInt(4, NAME_PART_2);
            ps.setInt(5, STREET_PART_1);
            ps.setInt(6, STREET_PART_2);
            ps.setInt(7, STREET_PART_3);
            // Postcode is bound before city, so positions 8 and 9 do not follow the order of the
            // constant declarations; the order of IN values has no effect on which rows come back.
            ps.setInt(8, POSTCODE);
            ps.setInt(9, CITY);
            ps.setInt(10, TELEPHONE);
            resultSet = ps.executeQuery();

            // Street and name parts arrive as separate rows in any order, so they are collected by
            // position and combined only after all rows are read.
            String[] street = new String[3];
            String[] name = new String[2];

            while (resultSet.next()) {
                int fir_Numer = resultSet.getInt(1);
                switch (fir_Numer) {
                    case NIP:
                        // trimToNull turns a blank or whitespace-only value into null, so empty
                        // settings leave fields null rather than empty.
                        companyDetails.setVatNumber(StringUtils.trimToNull(resultSet.getString(2)));
                        break;
                    case STREET_PART_1:
                        street[0] = StringUtils.trimToNull(resultSet.getString(2));
                        break;
                    case STREET_PART_2:
                        street[1] = StringUtils.trimToNull(resultSet.getString(2));
                        break;
                    case STREET_PART_3:
                        street[2] = StringUtils.trimToNull(resultSet.getString(2));
                        break;
                    case NAME_PART_1:
                        name[0] = StringUtils.trimToNull(resultSet.getString(2));
                        break;
                    case NAME_PART_2:
                        name[1] = StringUtils.trimToNull(resultSet.getString(2));
                        break;
                    // The EU VAT number is read only to be logged at trace level and is never
                    // stored.
                    case NIP_UE:
                        LOG.trace("1167 " + resultSet.getString(2));
                        break;
                    case POSTCODE:
                        companyDetails.setPostcode(StringUtils.trimToNull(resultSet.getString(2)));
                        break;
                    case CITY:
                        companyDetails.setCity(StringUtils.trimToNull(resultSet.getString(2)));
                        break;
                    case TELEPHONE:
                        companyDetails.setTelephone(StringUtils.trimToNull(resultSet.getString(2)));
                        break;
                    // Only the ten requested numbers can come back, so this branch logs anything
                    // else without failing.
                    default:
                        LOG.warn(fir_Numer + " not supported, value=" + resultSet.getString(2));
                }
            }
            // Combined after the loop, so a setting missing from the table just leaves its slot
            // null.
            companyDetails.setStreet(StreetHelper.prepareStreet(street[0], street[1], street[2]));
            companyDetails.setFullname(prepareFullname(name));
            return companyDetails;
        }

        @Override
        protected Logger getLogger() {
            return LOG;
        }

        /**
         * Joins the non-null parts with one space: {"Alpha", null} gives "Alpha" and {"Alpha",
         * "Beta"} gives "Alpha Beta". When both parts are null it returns null rather than an
         * empty string.
         */
        private String prepareFullname(String name[]) {
            List<String> names = new ArrayList<String>();
            for (String string : name) {
                if (string != null) {
                    names.add(string);
                }
            }
            return names.isEmpty() ? null : StringUtils.join(names, " ");
        }
    }
}

/*
 * Reads one page of active contractors from an Optima company database and returns them with sync
 * markers for the next call. callback builds the SQL from BASE_QUERY plus the lastUpdate/lastId
 * filter and contractor-type filter inherited from ContractorStatementCallback, then binds the
 * filter values with setQueryParameters. Each row becomes a Contractor keyed by Knt_KntId, while
 * the newest Knt_TS_Mod and the last id read are tracked. A second query then attaches at most one
 * bank account per contractor, reusing the inherited ps and resultSet fields. The finished
 * ProviderParametersWithContractors carries the contractors with the new lastUpdate and lastId.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.BankAccount;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.Contractor;
import com.cybevo.saldeo.sync.provider.commons.domain.contractor.ProviderParametersWithContractors;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorProgramParameter;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaCountry;
import com.cybevo.saldeo.sync.provider.optima.util.PolandVatNumberValidator;
import com.cybevo.saldeo.sync.provider.optima.util.StreetHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement created based on connection to company database and companyPorgramId based on this databases.
 *
 */
public class ContractorListStatement extends ContractorStatementCallback<ProviderParametersWithContractors> {

    /**
     * Template of query to get list of contractors from mssql database joined with their sale and cost categories
     * (select filters are taken from method ContractorStatementCallback#getFilterQueryPart()).
     */
    private static final String BASE_QUERY = "select top %d kon.Knt_Nazwa1, kon.Knt_Email, kon.Knt_Kod,Knt_Nip, kon.Knt_Telefon1, kon.Knt_Ulica, kon.Knt_NrDomu,"
            + " kon.Knt_Miasto, kon.Knt_KodPocztowy, kon.Knt_Kraj, kon.Knt_ImportRowId, kon.Knt_NipKraj, kon.Knt_KntId, kon.Knt_TS_Mod, kon.Knt_Nazwa2, "
            + "kon.Knt_Nazwa3, kon.Knt_NrLokalu, kon.Knt_Rodzaj_Dostawca, kon.Knt_Rodzaj_Odbiorca, Knt_Finalny, Knt_Export, Knt_PodatekVat, kat.Kat_Poziom, "
            + "kat.Kat_KodOgolny, kat.Kat_KodSzczegol, katZak.Kat_Poziom, katZak.Kat_KodOgolny, katZak.Kat_KodSzczegol, kon.Knt_KrajISO from [%s].CDN.Kontrahenci as kon "
            + "left join [%s].CDN.Kategorie as kat on kon.Knt_KatID = kat.Kat_KatID "
            + "left join [%s].CDN.Kategorie as katZak on kon.Knt_KatZakID = katZak.Kat_KatID where kon.Knt_Nieaktywny = 0";
    /**
     * Sufix added to any end of query building.
     */
    private static final String ORDER_SUFFIX = " order by Knt_KntId asc";

    /**
     * Template of query to get bank accounts for contractors with id's taken from callback request, for example:
     * > select SPl_PodmiotId, SPL_Opis, SPL_RachunekNr0 > FROM [example_company].[CDN].[SchematPlatnosci] > WHERE SPl_PodmiotTyp = 1 > AND
     * SPl_PodmiotId in (1,2,3,4) > ORDER BY SPl_LiczbaPorz
     */
    private static final String BANK_ACCOUNT_QUERY = "SELECT SPl_PodmiotId, SPL_Opis, SPL_RachunekNr0 FROM [%s].CDN.SchematPlatnosci "
            + "WHERE SPl_PodmiotTyp = 1 AND SPl_PodmiotId in (%s)  ORDER BY SPl_LiczbaPorz";
    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ContractorListStatement.class);
    /**
     * Parameter added to template query built from constant BASE_QUERY.
     */
    private int maxResults;

    /**
     * Create new instance of ContractorListStatement.
     *
     * @param connection       - connection to company database.
     * @param companyProgramId - id of company to work with.
     * @param parameters       - providers parameters.
     * @param maxResults       - maxSize of result return by builded query.
     */
    public ContractorListStatement(Connection connection, String companyProgramId, ProviderParameters parameters,
                                   List<OptimaContractorTypes> contractorTypes, int maxResults) {
        // The base constructor stores connection, companyProgramId, parameters and
        // contractorTypes, which callback and the filter helpers read later.
        super(connection, companyProgramId, parameters, contractorTypes);
        // Becomes the TOP n value of the query, so it caps how many contractors one call returns.
        this.maxResults = maxResults;
    }

    @Override
    protected ProviderParametersWithContractors callback() throws SQLException, OptimaProviderException {
        // Starts empty; contractors, lastUpdate and lastId are set only after both queries have
        // run.
        ProviderParametersWithContractors results = new ProviderParametersWithContractors();

        // Keyed by Knt_KntId so bank account rows can be matched to their contractor; being a
        // HashMap, the list built from it does not keep the ORDER BY order.
        Map<Long, Contractor> contractors = new HashMap<Long, Contractor>();
        // BASE_QUERY takes %d for TOP and three %s for the database of the Kontrahenci table and
        // the two Kategorie joins; with maxResults 100 and id X it reads "select top 100 ... from
        // [X].CDN.Kontrahenci ... [X].CDN.Kategorie ...".
        StringBuilder sbq = new StringBuilder(String.format(BASE_QUERY, maxResults, companyProgramId, companyProgramId, companyProgramId));
        // Create filter part of query.
        sbq.append(getFilterQueryPart());
        // The type filter adds no placeholders, so only the lastUpdate/lastId filter needs
        // binding; ORDER_SUFFIX must follow every where clause.
        sbq.append(getContractorTypeFilterQueryPart());
        // Create order filter of query.
        sbq.append(ORDER_SUFFIX);

        logParameters("PARAMETERS ON START", parameters);
        String query = sbq.toString();
        LOG.debug(companyProgramId + "; Execute query: " + query);

        // setQueryParameters binds lastUpdate first and lastId second, matching the placeholder
        // order written by getFilterQueryPart.
        ps = connection.prepareStatement(query);
        setQueryParameters(ps);
        resultSet = ps.executeQuery();

        // The stored marker is epoch milliseconds as a string; starting from it means the returned
        // lastUpdate never moves back below the prior value.
        Date lastUpdate = parameters != null && parameters.getLastUpdate() != null ? new Date(Long.parseLong(parameters.getLastUpdate())) : null;
        Long lastId = null;
        // Column indexes follow the BASE_QUERY select list, e.g. 1, 15 and 16 are Knt_Nazwa1,
        // Knt_Nazwa2 and Knt_Nazwa3.
        while (resultSet.next()) {
            Contractor c = new Contractor();
            c.setFullUsername(createFullUsername(resultSet.getString(1), resultSet.getString(15), resultSet.getString(16)));
            c.addEmail(StringUtils.trimToNull(resultSet.getString(2)));
            c.setUsername(StringUtils.trimToNull(resultSet.getString(3)));
            String nip = StringUtils.trimToNull(resultSet.getString(4));
            c.setNip(nip);
            c.setTelNr(StringUtils.trimToNull(resultSet.getString(5)));
            // Street is built from street name, house number and flat number.
            c.setStreet(StreetHelper.prepareStreet(resultSet.getString(6), resultSet.getString(7), resultSet.getString(17)));

            c.setTown(StringUtils.trimToNull(resultSet.getString(8)));
            c.setPostalCode(StringUtils.trimToNull(resultSet.getString(9)));
            String country = StringUtils.trimToNull(resultSet.getString(10));
            c.setCountry(country);
            // Program id of contractor at program
            c.setProgramId(StringUtils.trimToNull(resultSet.getString(11)));
            // Knt_Rodzaj_Odbiorca: contractor is a customer.
            c.setCustomer(resultSet.getBoolean(19));
            // Knt_Rodzaj_Dostawca: contractor is a supplier.
            c.setSupplier(resultSet.getBoolean(18));
            // getInt returns 0 for SQL NULL, so a missing Knt_Finalny, Knt_Export or
            // Knt_PodatekVat is stored as 0.
            OptimaContractorProgramParameter optimaContractorProgramParameter = new OptimaContractorProgramParameter();
            optimaContractorProgramParameter.putFinal(resultSet.getInt(20));
            optimaContractorProgramParameter.putArea(resultSet.getInt(21));
            optimaContractorProgramParameter.putVatPayer(resultSet.getInt(22));

            // A null Kat_Poziom, as when the left join finds no sale category, leaves the category
            // unset; level "1" takes the general code, any other level the detailed code.
            String levelCategorySale = resultSet.getString(23);
            if (levelCategorySale != null) {
                if ("1".equals(levelCategorySale)) {
                    optimaContractorProgramParameter.putSaleCategory(StringUtils.trimToNull(resultSet.getString(24)));
                } else {
                    optimaContractorProgramParameter.putSaleCategory(StringUtils.trimToNull(resultSet.getString(25)));
                }
            }

            // The same rule for the cost category, using the katZak join columns 26 to 28.
            String levelCategoryCost = resultSet.getString(26);
            if (levelCategoryCost != null) {
                if ("1".equals(levelCategoryCost)) {
                    optimaContractorProgramParameter.putCostCategory(StringUtils.trimToNull(resultSet.getString(27)));
                } else {
                    optimaContractorProgramParameter.putCostCategory(StringUtils.trimToNull(resultSet.getString(28)));
                }
            }
            c.setProgramParametersElement(optimaContractorProgramParameter);
            // Passes Knt_NipKraj (column 12), the trimmed NIP and Knt_KrajISO (column 29) to
            // prepareNipKraj.
            c.setNipKraj(prepareNipKraj(StringUtils.trimToNull(resultSet.getString(12)), nip, StringUtils.trimToNull(resultSet.getString(29))));
            Date currentLastUpdate = resultSet.getTimestamp(14);
            // Overwritten on every row, so after the loop it holds the last id read, which under
            // the ascending order is the highest id in the page.
            lastId = resultSet.getLong(13);
            LOG.debug(companyProgramId + ("; Result id: [" + lastId) + "] lastUpdateFormatted: [" + FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS").format(currentLastUpdate) + "] lastUpdate: [" + currentLastUpdate.getTime() + "]");
            // Keeps the greatest Knt_TS_Mod seen: starting at 1000, rows stamped 900 then 1500
            // leave 1500.
            if (lastUpdate == null) {
                lastUpdate = currentLastUpdate;
            }
            if (lastUpdate.compareTo(currentLastUpdate) < 0) {
                lastUpdate = currentLastUpdate;
            }

            contractors.put(lastId, c);
        }

        // Skipping the second query when nothing was read avoids an empty IN () list, which is not
        // valid SQL.
        if (!contractors.isEmpty()) {
            // The map keys are joined into the IN list, e.g. ids 5 and 7 give "in (5,7)".
            String queryFormatted = String.format(BANK_ACCOUNT_QUERY, companyProgramId, StringUtils.join(contractors.keySet(), ","));
            LOG.debug(companyProgramId + "; Execute query: " + queryFormatted);
            // Reassigns the inherited ps and resultSet, replacing the references to the contractor
            // query.
            ps = connection.prepareStatement(queryFormatted);
            resultSet = ps.executeQuery();

            // Holds ids that already got an account; since rows come ordered by SPl_LiczbaPorz,
            // the first row with a non-blank number wins for each contractor.
            Set<String> ids = new HashSet<>();
            while (resultSet.next()) {
                String idString = resultSet.getString(1);

                if (!ids.contains(idString)) {
                    try {
                        // An id that does not parse is logged in the catch below and only that row
                        // is skipped.
                        long contractorId = Long.parseLong(idString);
                        Contractor contractor = contractors.get(contractorId);
                        if (contractor != null) {

                            String accountNumber = StringUtils.trimToNull(resultSet.getString(3));
                            // A blank number does not mark the id as done, so a later row for the
                            // same contractor can still supply its account.
                            if (accountNumber != null) {
                                List<BankAccount> banksAccount = new ArrayList<>();
                                BankAccount ba = new BankAccount();

                                ba.setNumber(accountNumber);
                                String name = StringUtils.trimToNull(resultSet.getString(2));
                                if (name != null) {
                                    ba.setName(name);
                                } else {
                                    // Fallback name used when SPL_Opis is blank.
                                    ba.setName("Domyślny");
                                }
                                banksAccount.add(ba);
                                contractor.setBankAccounts(banksAccount);
                                ids.add(idString);
                            }
                        }
                    } catch (NumberFormatException e) {
                        LOG.error("Unable to parse id for bank account", e);
                    }
                }
            }
        }

        // Copies the map values; their order is whatever the HashMap yields.
        List<Contractor> arrayList = new ArrayList<Contractor>(contractors.values());
        results.setContractors(arrayList);

        LOG.debug(companyProgramId + "; Found contractors size: " + arrayList.size());

        // lastUpdate is null only when there was no prior marker and no row was read, so the prior
        // value passes through unchanged.
        if (lastUpdate == null) {
            results.setLastUpdate(parameters != null ? parameters.getLastUpdate() : null);
        } else {
            results.setLastUpdate(Long.toString(lastUpdate.getTime()));
        }
        // No rows keeps the prior lastId; a prior "50" with a page ending at id 40 (rows picked by
        // a newer Knt_TS_Mod) also stays "50", while a page ending at 60 gives "60".
        if (lastId == null) {
            results.setLastId(parameters != null ? parameters.getLastId() : null);
        } else if (parameters != null && parameters.getLastId() != null
                && (parameters.getLastId() == null || lastId <= Long.parseLong(parameters.getLastId()))) {
            results.setLastId(parameters != null ? parameters.getLastId() : null);
        } else {
            results.setLastId(Long.toString(lastId));
        }
        // results is passed as a ProviderParameters so the end state logs in the same format as
        // the start.
        logParameters("PARAMETERS ON END", results);

        return results;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Create full name of contractor from three different optional string values. When string is empty, is does not add to resulted value. Values are
     * joined by space char.
     *
     * @param firstLine
     * @param secondLine
     * @param thirdLine
     * @return full contractor name join by space character.
     */
    private String createFullUsername(String firstLine, String secondLine, String thirdLine) {
        // Joins the non-blank name lines with single spaces: "ACME", "  ", "Ltd" gives "ACME Ltd";
        // if all three are blank the result is null.
        List<String> list = new ArrayList<String>();
        addIfNotEmpty(list, firstLine);
        addIfNotEmpty(list, secondLine);
        addIfNotEmpty(list, thirdLine);

        return list.isEmpty() ? null : StringUtils.join(list, " ");
    }

    /**
     * Add string object to list if it is not null or empty.
     *
     * @param list      - list where string is added.
     * @param firstLine - string to add.
     */
    private void addIfNotEmpty(List<String> list, String firstLine) {
        // The blank check uses a trimmed copy, but the original untrimmed string is what gets
        // added.
        if (StringUtils.trimToNull(firstLine) != null) {
            list.add(firstLine);
        }
    }

    /**
     * Picks the country code of the VAT number: a non-blank Knt_NipKraj is mapped through
     * OptimaCountry and, if unknown, gives null without trying the other inputs. When it is blank,
     * a valid Polish NIP yields Poland's code, else a Knt_KrajISO that OptimaCountry recognizes is
     * returned as given, else null.
     */
    private String prepareNipKraj(String optimaNipKraj, String nip, String isoKraj) {
        if (StringUtils.isNotBlank(optimaNipKraj)) {
            String nipKraj = OptimaCountry.getIso3166a2(optimaNipKraj);
            if (nipKraj != null) {
                return nipKraj;
            }
            // Unknown country acronym: only a warning is logged and no country is returned.
            LOG.warn("The country vat number [{}] is not supported by class: [{}]", optimaNipKraj,
                    OptimaProviderException.class.getCanonicalName());

        } else {
            if (PolandVatNumberValidator.isValid(nip)) {
                return OptimaCountry.POLAND.getIso3166a2();
            }
            if (isoKraj != null && OptimaCountry.getIso3166a2(isoKraj) != null) {
                return isoKraj;
            }
        }
        return null;
    }

    /**
     * Checks isDebugEnabled first so the parameter getters and formatting run only when debug
     * output is on.
     */
    private void logParameters(String prefixMessage, ProviderParameters parameters) {
        if (LOG.isDebugEnabled()) {
            if (parameters != null) {
                LOG.debug("{}: companyProgramId: [{}]. ProviderParameters: lastId: [{}], lastUpdate: [{}].", prefixMessage, companyProgramId, parameters.getLastId(), parameters.getLastUpdate());
            } else {
                LOG.debug("{}: companyProgramId: [{}]. ProviderParameters is null.", prefixMessage, companyProgramId);
            }
        }
    }

    /**
     * The returned query has no placeholders, so it can run without setQueryParameters.
     */
    @Override
    protected String getQueryToCheckConnection() {
        /// Check connection parameter equals one. There is no sense to get all data.
        return String.format(BASE_QUERY, 1, companyProgramId, companyProgramId, companyProgramId);

    }
}

/*
 * Loads categories from CDN.Kategorie in the company database, keeping those with a non-blank name
 * and a non-null deduction type, and returns them with new lastId/lastUpdate bounds. callback
 * builds the SQL piece by piece. Each time addCondition adds a lastId/lastUpdate condition, it
 * also records the values in a Parameters map keyed by placeholder position, and the map is bound
 * in insertion order after prepareStatement. With synchronizeAllCategories false, only categories
 * that are not the parent of a matching row, or whose child rows all have Kat_Nieaktywny <> 0, are
 * kept.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.category.Category;
import com.cybevo.saldeo.sync.provider.commons.domain.category.ProviderParametersWithCategories;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaCategoryParameters;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementSynchronizedQueryCallback;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement dla kategori: klasa, wykonująca faktyczne zapytanie do bazy danych
 * o dostępne kategorie.
 */
public class CategoryListStatement
        extends
        OptimaStatementSynchronizedQueryCallback<ProviderParametersWithCategories> {

    /** select query */
    private static final String QUERY = "select %s Kat_ImportRowId, Kat_Poziom, Kat_KodOgolny, Kat_KodSzczegol, Kat_Opis, Kat_Odliczenia, Kat_RodzajZakupu, Kat_TS_Mod, Kat_KatID, Kat_Typ, Kat_PodzielOdliczenia, Kat_PodzielOdliczeniaProcent from [%s].CDN.Kategorie where Kat_Nieaktywny <> 1 and Kat_KodOgolny is not null and Kat_KodSzczegol is not null";

    /** order suffix */
    private static final String ORDER_SUFFIX = " order by Kat_KatID desc";

    /** first sub query for children categories verification query */
    private static final String FIRST_SUBQUERY = "select Kat_ParentID from [%s].CDN.Kategorie where Kat_ParentID is not null and Kat_Nieaktywny <> 1";

    /** sub sub query for children categories verification */
    private static final String SUB_SUB_QUERY = "(select Kat_ParentID, count(Kat_ParentID) as ca from [%s].CDN.Kategorie where Kat_ParentID in (select Kat_ParentID from [%s].CDN.Kategorie where Kat_ParentID is not null %s) %s group by Kat_ParentID) as %s";

    private static Logger LOG = LoggerFactory
            .getLogger(CategoryListStatement.class);

    private Connection connection;

    private ProviderParameters parameters;

    private String companyProgramId;

    /**
     * When true, every row passing the base filters and the bound condition is returned; when
     * false, the leaf/parent restriction built in callback also applies.
     */
    private boolean synchronizeAllCategories;

    public CategoryListStatement(Connection connection,
            String companyProgramId, ProviderParameters parameters,
            boolean synchronizeAllCategories) {
        this.connection = connection;
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
        this.synchronizeAllCategories = synchronizeAllCategories;
    }

    @Override
    protected ProviderParametersWithCategories callback() throws SQLException,
            OptimaProviderException {

        // The %s before the columns stays empty here; it receives "TOP 1" only in
        // getQueryToCheckConnection.
        StringBuilder sbq = new StringBuilder(String.format(QUERY, "",
                companyProgramId));
        // A new map per call makes placeholder positions start at 1 for this query.
        Parameters queryParam = new Parameters();

        LOG.debug("{}; Perform all categories synchronization: {}",
                companyProgramId, synchronizeAllCategories);

        // In full mode, a single lastId/lastUpdate condition is appended, and only when a bound is
        // present.
        if (synchronizeAllCategories) {
            if (parameters != null) {
                if (parameters.getLastId() != null
                        || parameters.getLastUpdate() != null) {
                    sbq.append(addCondition(queryParam, parameters));
                }
            }
        } else {
            if (parameters != null && (parameters.getLastId() != null
                    || parameters.getLastUpdate() != null)) {
                // Builds " and ((leaf test with a condition inside and after its
                // subquery)or(parent test))". addCondition runs four times, and each call must
                // stay where its text is appended, or the recorded positions stop matching the "?"
                // order. With both bounds set, the map ends with eight entries: timestamp and int,
                // four times over.
                sbq.append(" and ((");

                sbq.append("Kat_KatID not in (")
                        .append(String.format(FIRST_SUBQUERY,
                                companyProgramId));
                sbq.append(addCondition(queryParam, parameters));
                sbq.append(")");
                sbq.append(addCondition(queryParam, parameters));
                sbq.append(")");

                sbq.append("or");

                sbq.append(createSubSubQuery(queryParam));
                sbq.append(")");
            } else {
                // Without bounds, only the leaf test is used: a category is kept when no row with
                // Kat_Nieaktywny <> 1 names it as Kat_ParentID.
                sbq.append(" and Kat_KatID not in ("
                        + String.format(FIRST_SUBQUERY, companyProgramId)
                        + ")");
            }
        }

        logParameters("PARAMATERS ON START", parameters);

        // Descending Kat_KatID puts the highest id first, which createResult relies on for lastId.
        sbq.append(ORDER_SUFFIX);

        String query = sbq.toString();

        LOG.debug(companyProgramId + "; " + "Execute query: " + query);

        ps = connection.prepareStatement(query);

        // The map iterates in insertion order and its keys are the JDBC positions, so each value
        // lands on its own "?".
        for (Map.Entry<Integer, Param> entry : queryParam.entrySet()) {
            if (entry.getValue().paramType == ParamType.INT) {
                ps.setInt(entry.getKey(), (Integer) entry.getValue().value);
            } else if (entry.getValue().paramType == ParamType.TIMESTAMP) {
                ps.setTimestamp(entry.getKey(),
                        (Timestamp) entry.getValue().value);
            }
        }

        resultSet = ps.executeQuery();

        return createResult(resultSet);
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    private void logParameters(String prefixMessage, ProviderParameters parameters) {
        // The check skips building the message text when debug output is off.
        if (LOG.isDebugEnabled()) {
            if (parameters != null) {
                LOG.debug(companyProgramId + "; " + prefixMessage + "; "
                        + parameters.toString());
            } else {
                LOG.debug(companyProgramId + "; " + prefixMessage
                        + "; ProviderParameters is null");
            }
        }
    }

    private ProviderParametersWithCategories createResult(ResultSet rsSet)
            throws SQLException, OptimaProviderException {
        ProviderParametersWithCategories providerParametersWithCategories = new ProviderParametersWithCategories();

        List<Category> categories = new ArrayList<Category>();
        providerParametersWithCategories.setCategories(categories);

        List<Integer> categoriesIds = new ArrayList<Integer>();

        Date lastUpdate = null;
        Integer lastId = null;

        while (rsSet.next()) {
            Category category = new Category();
            category.setCategoryProgramId(rsSet.getString(1));
            int poziom = rsSet.getInt(2);

            String name = null;
            // Level 1 rows take their name from Kat_KodOgolny and all other levels from
            // Kat_KodSzczegol. Rows whose chosen code is blank are skipped and do not affect
            // lastId or lastUpdate.
            if (poziom == 1) {
                name = rsSet.getString(3);
            } else {
                name = rsSet.getString(4);
            }

            if (StringUtils.isBlank(name)) {
                continue;
            }

            category.setName(name);
            category.setDescription(rsSet.getString(5));

            // programowe parametry
            OptimaCategoryParameters parameters = new OptimaCategoryParameters();
            category.setProgramParameters(parameters);
            parameters.putCostTypeManual(rsSet.getInt(7));
            Integer katType = rsSet.getInt(10);
            boolean isDeductionPartial = rsSet
                    .getBoolean("Kat_PodzielOdliczenia");
            BigDecimal deductionPartialValue = rsSet
                    .getBigDecimal("Kat_PodzielOdliczeniaProcent");
            parameters.putVatDeductionType(katType, rsSet.getInt(6),
                    isDeductionPartial, deductionPartialValue);

            // Rows left without a deduction type are dropped before their id or timestamp counts
            // toward the bounds.
            if (parameters.getVatDeductionType() == null) {
                continue;
            }

            categories.add(category);

            Integer catId = rsSet.getInt(9);
            categoriesIds.add(catId);
            Date currentLastUpdate = rsSet.getTimestamp(8);

            // The first kept row holds the highest kept Kat_KatID, so it fixes lastId. lastUpdate
            // starts from that row's Kat_TS_Mod and then tracks the latest one.
            if (lastId == null) {
                lastId = catId;
                lastUpdate = currentLastUpdate;
            }

            if (lastUpdate.compareTo(currentLastUpdate) < 0) {
                lastUpdate = currentLastUpdate;
            }
        }

        // The passed lastUpdate is kept unless the page's latest timestamp is later. For example,
        // passed 2000 with a latest of 1500 keeps "2000", while a latest of 2500 gives "2500".
        // With no kept rows, the passed value (or null) is returned.
        if (lastUpdate == null) {
            providerParametersWithCategories
                    .setLastUpdate(parameters != null ? parameters
                            .getLastUpdate() : null);
        } else if (parameters != null && parameters.getLastUpdate() != null
                && lastUpdate.getTime() <= Long.parseLong(parameters
                        .getLastUpdate())) {
            providerParametersWithCategories.setLastUpdate(parameters
                    .getLastUpdate());
        } else {
            providerParametersWithCategories.setLastUpdate(Long
                    .toString(lastUpdate.getTime()));
        }
        // lastId follows the same rule: passed "30" with a highest kept id of 25 keeps "30", while
        // 35 gives "35".
        if (lastId == null) {
            providerParametersWithCategories
                    .setLastId(parameters != null ? parameters.getLastId()
                            : null);
        } else if (parameters != null
                && parameters.getLastId() != null
                && (parameters.getLastId() == null || lastId.intValue() <= Integer
                        .parseInt(parameters.getLastId()))) {
            providerParametersWithCategories
                    .setLastId(parameters != null ? parameters.getLastId()
                            : null);
        } else {
            providerParametersWithCategories.setLastId(Integer
                    .toString(lastId.intValue()));
        }

        LOG.debug(companyProgramId + "; " + "Found categories size: "
                + categories.size() + " ; categories ids: "
                + ArrayUtils.toString(categoriesIds.toArray()));
        logParameters("PARAMATERS ON END", providerParametersWithCategories);

        return providerParametersWithCategories;
    }

    /**
     * temp1 counts every child of each parent that has a child passing the condition, and temp2
     * counts only those children with Kat_Nieaktywny <> 0. A parent qualifies when both counts
     * match, that is, when all its children have Kat_Nieaktywny <> 0.
     */
    private String createSubSubQuery(Parameters queryParam) {
        StringBuilder sbq = new StringBuilder();
        sbq.append("(Kat_KatID in (select temp1.Kat_ParentID from ");

        // Each format call runs addCondition before its text is appended, and the temp1 call comes
        // first, matching where its "?" appear in the final SQL.
        sbq.append(String.format(SUB_SUB_QUERY, companyProgramId,
                companyProgramId, addCondition(queryParam, parameters), "",
                "temp1"));

        sbq.append(" inner join ");

        sbq.append(String.format(SUB_SUB_QUERY, companyProgramId,
                companyProgramId, addCondition(queryParam, parameters),
                "and Kat_Nieaktywny <> 0", "temp2"));

        sbq.append(" on temp1.ca = temp2.ca and temp1.Kat_ParentID = temp2.Kat_ParentID)");
        sbq.append(")");
        return sbq.toString();
    }

    /**
     * Returns the condition with a leading " and " and records values in the same order as its
     * "?": timestamp before id when both are set. With no bounds, it returns "" and records
     * nothing.
     */
    private String addCondition(Parameters queryParam,
            ProviderParameters parameters) {
        StringBuilder condition = new StringBuilder();
        if (parameters != null) {
            if (parameters.getLastUpdate() != null) {
                if (parameters.getLastId() != null) {
                    queryParam.put(Param.newTimestamp(parameters
                            .getLastUpdate()));
                    queryParam.put(Param.newInt(parameters.getLastId()));
                    condition
                            .append(" and (Kat_TS_Mod > ? or Kat_KatID > ?)");
                } else {
                    condition.append(" and Kat_TS_Mod > ?");
                    queryParam
                            .put(Param.newTimestamp(parameters.getLastUpdate()));
                }
            } else if (parameters.getLastId() != null) {
                condition.append(" and Kat_KatID > ?");
                queryParam.put(Param.newInt(parameters.getLastId()));
            }
        }
        return condition.toString();
    }

    /**
     * Keys are 1-based JDBC positions handed out by put(Param) in call order, and LinkedHashMap
     * keeps that order for the binding loop.
     */
    private final class Parameters extends LinkedHashMap<Integer, Param> {

        private static final long serialVersionUID = -6171178822099935241L;
        private int position = 1;

        public Param put(Param value) {
            return super.put(position++, value);
        }

    }

    private enum ParamType {
        INT, TIMESTAMP
    }

    private static final class Param {
        private ParamType paramType;
        private Object value;

        /**
         * lastUpdate is epoch milliseconds as text. Non-numeric text throws NumberFormatException,
         * as does a non-integer lastId in newInt.
         */
        public static Param newTimestamp(String lastUpdate) {
            Param p = new Param();
            p.paramType = ParamType.TIMESTAMP;
            p.value = new Timestamp(Long.parseLong(lastUpdate));
            return p;
        }

        public static Param newInt(String lastId) {
            Param p = new Param();
            p.paramType = ParamType.INT;
            p.value = new Integer(lastId);
            return p;
        }
    }

    @Override
    protected String getQueryToCheckConnection() {
        // The same select limited to one row, with no bound conditions or ordering, so it runs
        // without parameters.
        return String.format(QUERY, "TOP 1", companyProgramId);
    }

}

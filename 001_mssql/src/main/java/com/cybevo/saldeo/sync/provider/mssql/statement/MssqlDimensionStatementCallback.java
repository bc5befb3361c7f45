/*
 * Base for dimension queries that page by a cursor of dimension code and value id, plus a
 * last_update window, all read from the provider parameter map. buildQuery and buildCountQuery
 * fill caller-supplied SQL templates with the company program id, the escaped cursor values and a
 * generated date condition. The template used depends on whether both cursor values are present.
 * Values go into the SQL as quoted literals rather than bound parameters.
 */
package com.cybevo.saldeo.sync.provider.mssql.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlStatementCallback;

import org.apache.commons.lang3.StringUtils;

abstract class MssqlDimensionStatementCallback<K> extends MssqlStatementCallback<K> {

    protected ProviderParameters parameters;

    static final String LAST_DIMENSION_CODE = "lastDimensionCode";

    static String LAST_VALUE_ID = "lastValueId";

    static String IS_AFTER_SYNCHRONIZED = "isAfterSynchronized";

    static String ACTUAL_DATE = "actualDate";

    MssqlDimensionStatementCallback(ProviderParameters parameters) {
        // A null argument is replaced by an empty parameter set, so the getters below can read the
        // map without null checks.
        this.parameters = parameters == null ? new ProviderParameters() : parameters;
    }

    String getLastValueId() {
        return parameters.get(LAST_VALUE_ID);
    }

    String getLastDimensionCode() {
        return parameters.get(LAST_DIMENSION_CODE);
    }

    private boolean areParametersSet() {
        // Both cursor parts must be non-null and non-empty; if either is missing, the query uses
        // the template without a cursor.
        return null != getLastValueId() && null != getLastDimensionCode() && !"".equals(getLastValueId()) && !"".equals(getLastDimensionCode());
    }

    void putLastValueId(String lastValueId) {
        parameters.put(LAST_VALUE_ID, lastValueId);
    }

    void putLastDimensionCode(String lastDimensionCode) {
        parameters.put(LAST_DIMENSION_CODE, lastDimensionCode);
    }

    // Methods needed for filtering by last_update column
    protected boolean isLastUpdate() {
        return StringUtils.isNotBlank(parameters.getLastUpdate());
    }

    protected String getLastUpdate() {
        return parameters.getLastUpdate();
    }

    boolean isActualDate() {
        return StringUtils.isNotBlank(parameters.get(ACTUAL_DATE));
    }

    String getActualDate() {
        return parameters.get(ACTUAL_DATE);
    }

    boolean isAfterSynchronized() {
        // Only the exact string "true" counts; "TRUE" gives false.
        return parameters.get(IS_AFTER_SYNCHRONIZED) != null && "true".equals(parameters.get(IS_AFTER_SYNCHRONIZED));
    }

    /**
     * A template with a cursor takes eight arguments in this order: fetch size, company id,
     * dimension code, value id, date condition, company id, dimension code, date condition. A
     * template without a cursor takes fetch size, company id and date condition.
     */
    String buildQuery(String queryWhenParameterExist, String queryWhenParameterNotExist, int fetchSize, String companyProgramId) {
        String query;
        if (areParametersSet()) {
            query = String.format(queryWhenParameterExist
                    , fetchSize
                    , companyProgramId
                    , escapeLiteral(getLastDimensionCode())
                    , escapeLiteral(getLastValueId())
                    , getQueryCompareDateWhenParametersAreSet()
                    , companyProgramId
                    , escapeLiteral(getLastDimensionCode())
                    , getQueryCompareDateWhenParametersAreSet());
        } else {
            query = String.format(queryWhenParameterNotExist
                    , fetchSize
                    , companyProgramId
                    , getQueryCompareDateWhenParametersAreNotSet());
        }
        return query;
    }

    /**
     * Same argument order as buildQuery, minus the leading fetch size.
     */
    String buildCountQuery(String queryWhenParameterExist, String queryWhenParameterNotExist, String companyProgramId) {
        if (areParametersSet()) {
            return String.format(queryWhenParameterExist, companyProgramId, escapeLiteral(getLastDimensionCode()), escapeLiteral(getLastValueId())
                    , getQueryCompareDateWhenParametersAreSet()
                    , companyProgramId, escapeLiteral(getLastDimensionCode())
                    , getQueryCompareDateWhenParametersAreSet());
        } else {
            return String.format(queryWhenParameterNotExist, companyProgramId
                    , getQueryCompareDateWhenParametersAreNotSet());
        }
    }

    private static String escapeLiteral(String value) {
        // Doubles each single quote so the value stays inside its SQL string literal; for example,
        // a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * last_update is compared as style 20 text (yyyy-mm-dd hh:mi:ss), so parameter values must use
     * the same text form. After synchronization, a lastUpdate equal to actualDate matches only
     * strictly newer rows; otherwise rows from lastUpdate through actualDate match. Before
     * synchronization, rows up to lastUpdate match. The leading " and " extends the cursor
     * condition.
     */
    private String getQueryCompareDateWhenParametersAreSet() {
        if (isAfterSynchronized()) {
            if (StringUtils.isNotEmpty(getLastUpdate()) && getLastUpdate().equals(getActualDate())) {
                return " and (convert(varchar, last_update, 20) > '" + escapeLiteral(getLastUpdate()) + "') ";
            } else {
                return " and (convert(varchar, last_update, 20) >= '" + escapeLiteral(getLastUpdate()) + "') and (convert(varchar, last_update, 20) <= '" + escapeLiteral(getActualDate()) + "') ";
            }
        } else {
            return " and (convert(varchar, last_update, 20) <= '" + escapeLiteral(getLastUpdate()) + "') ";
        }

    }

    /**
     * Same three cases without the leading " and ", so the template must supply its own WHERE.
     */
    private String getQueryCompareDateWhenParametersAreNotSet() {
        if (isAfterSynchronized()) {
            if (StringUtils.isNotEmpty(getLastUpdate()) && getLastUpdate().equals(getActualDate())) {
                return " (convert(varchar, last_update, 20) > '" + escapeLiteral(getLastUpdate()) + "') ";
            } else {
                return " (convert(varchar, last_update, 20) >= '" + escapeLiteral(getLastUpdate()) + "') and (convert(varchar, last_update, 20) <= '" + escapeLiteral(getActualDate()) + "') ";
            }
        } else {
            return "(convert(varchar, last_update, 20) <= '" + escapeLiteral(getLastUpdate()) + "') ";
        }
    }
}

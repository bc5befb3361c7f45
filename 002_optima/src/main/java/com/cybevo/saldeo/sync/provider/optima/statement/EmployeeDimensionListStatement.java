/*
 * Fetches non-archived employees of types 1 and 2 from the company database in ascending id order.
 * It returns them as values of a single enum dimension, with the highest id read under
 * EmployeeDimensionLastId so the next run continues after it. callback runs setLastId,
 * invokeQuery, getEmployees and getResult in order. They share lastId and the inherited ps and
 * resultSet, so the query needs lastId set first and reading needs the query executed.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.Dimension;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.DimensionType;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.DimensionValue;
import com.cybevo.saldeo.sync.provider.commons.domain.dimension.ProviderParametersWithDimensions;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementSynchronizedQueryCallback;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeDimensionListStatement
    extends OptimaStatementSynchronizedQueryCallback<ProviderParametersWithDimensions> {

    private static final Logger LOG = LoggerFactory.getLogger(EmployeeDimensionListStatement.class);

    /**
     * Placeholders in order: a row-limit clause (empty or "TOP 1"), the database name twice,
     * inserted as given between brackets, and the optional id filter. ORDER BY 1 sorts by
     * PRI_PriId.
     */
    private static final String EMPLOYEE_LIST_QUERY =
        "SELECT %s pi.PRI_PriId, pi.PRI_Kod, pi.PRI_Imie1, pi.PRI_Nazwisko "
            + "FROM [%s].[CDN].[Pracidx] as pi "
            + "JOIN [%s].[CDN].[PracKod] as pk ON pi.PRI_Kod=pk.PRA_kod WHERE pk.PRA_Archiwalny=0 "
            + "AND pi.PRI_Typ IN (1, 2) "
            + "%s "
            + "ORDER BY 1 ASC";
    /**
     * Its single marker is bound to lastId in invokeQuery.
     */
    private static final String EMPLOYEE_WHERE_FILTER = "AND pi.PRI_PriId>?";
    static final String EMPLOYEE_DIMENSION_LAST_ID_KEY = "EmployeeDimensionLastId";
    private static final String EMPLOYEE_DIMENSION_NAME = "Pracownik";
    private static final String EMPLOYEE_DIMENSION_ADDITIONAL_CODE = "EMPLOYEE";
    private static final String EMPLOYEE_DIMENSION_DESCRIPTION = "Pracownicy zsynchronizowani z programu Comarch Optima";

    private final Connection connection;
    private final ProviderParameters parameters;
    private final String companyProgramId;
    /**
     * Null when no id is stored or it cannot be parsed; the query then has no id filter and
     * returns every matching employee.
     */
    private Long lastId = null;

    public EmployeeDimensionListStatement(Connection connection, String companyProgramId, ProviderParameters parameters) {
        this.connection = connection;
        this.companyProgramId = companyProgramId;
        this.parameters = parameters;
    }

    @Override
    protected ProviderParametersWithDimensions callback() throws SQLException, OptimaProviderException {
        setLastId();
        invokeQuery();
        List<DimensionValue> employees = getEmployees();
        return getResult(employees);
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    private ProviderParametersWithDimensions getResult(List<DimensionValue> employees) {
        ProviderParametersWithDimensions result = new ProviderParametersWithDimensions();
        // Copying the incoming value first keeps it in the result even when nothing new is
        // fetched.
        result.getParameters().put(EMPLOYEE_DIMENSION_LAST_ID_KEY, parameters.get(EMPLOYEE_DIMENSION_LAST_ID_KEY));
        if (!employees.isEmpty()) {
            List<Dimension> dimensions = new ArrayList<>();
            dimensions.add(createDimension(employees));
            result.setDimensions(dimensions);
            // The last element has the highest id because of ORDER BY 1 ASC. When nothing is
            // fetched, no dimension is set and the incoming id put above is kept.
            result.getParameters().put(EMPLOYEE_DIMENSION_LAST_ID_KEY, employees.get(employees.size() - 1).getProgramId());
            LOG.info(
                "[comapnyProgramId={}] Highest employees' id: {}",
                companyProgramId,
                result.getParameters().get(EMPLOYEE_DIMENSION_LAST_ID_KEY)
            );
        }
        return result;
    }

    private Dimension createDimension(List<DimensionValue> employees) {
        Dimension employeeDimension = new Dimension();
        employeeDimension.setCode(EMPLOYEE_DIMENSION_NAME);
        employeeDimension.setName(EMPLOYEE_DIMENSION_DESCRIPTION);
        employeeDimension.setType(DimensionType.ENUM);
        employeeDimension.setAdditionalCode(EMPLOYEE_DIMENSION_ADDITIONAL_CODE);
        employeeDimension.setValues(employees);
        return employeeDimension;
    }

    private List<DimensionValue> getEmployees() throws SQLException {
        List<DimensionValue> values = new LinkedList<>();
        while (resultSet.next()) {
            DimensionValue value = new DimensionValue();
            // The id is stored as a string, and the last one becomes the next run's stored id.
            value.setProgramId(String.valueOf(resultSet.getLong(1)));
            value.setCode(resultSet.getString(2));
            value.setDescription(getDescription());
            // The employee code serves as both the code and the additional code.
            value.setAdditionalCode(resultSet.getString(2));
            values.add(value);
        }
        LOG.info("[comapnyProgramId={}] Number of fetched employees: {}", companyProgramId, values.size());
        return values;
    }

    /**
     * Returns null when either name column is null. Otherwise it returns "first last" trimmed, so
     * two empty names give null rather than a single space.
     */
    private String getDescription() throws SQLException {
        String firstName = resultSet.getString(3);
        String lastName = resultSet.getString(4);
        if (firstName == null || lastName == null) {
            return null;
        }
        return StringUtils.trimToNull(firstName + " " + lastName);
    }

    private void invokeQuery() throws SQLException {
        String query = String.format(
            EMPLOYEE_LIST_QUERY,
            "",
            companyProgramId,
            companyProgramId,
            lastId != null ? EMPLOYEE_WHERE_FILTER : ""
        );
        ps = connection.prepareStatement(query);
        // The marker exists only when the filter was inserted, so it is bound under the same
        // condition.
        if (lastId != null) {
            ps.setLong(1, lastId);
        }
        LOG.info("[comapnyProgramId={}] Invoking query: {}", companyProgramId, query);
        resultSet = ps.executeQuery();
    }

    /**
     * A value such as "12" gives 12. An unparsable value is only logged, and lastId stays null, so
     * the whole list is fetched.
     */
    private void setLastId() {
        if (parameters.get(EMPLOYEE_DIMENSION_LAST_ID_KEY) != null) {
            try {
                lastId = Long.valueOf(parameters.get(EMPLOYEE_DIMENSION_LAST_ID_KEY));
            } catch (NumberFormatException e) {
                LOG.info(
                    "[companyProgramId={}] Cannot parse last employee id: {}",
                    companyProgramId,
                    parameters.get(EMPLOYEE_DIMENSION_LAST_ID_KEY)
                );
            }
        }
    }

    @Override
    protected String getQueryToCheckConnection() {
        // Checks the connection with one row and no id filter, so the query has no marker to bind.
        return String.format(EMPLOYEE_LIST_QUERY, "TOP 1", companyProgramId, companyProgramId, "");
    }

}

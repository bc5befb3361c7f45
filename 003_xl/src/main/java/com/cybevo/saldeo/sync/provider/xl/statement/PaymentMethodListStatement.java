/*
 * Fetches the company's payment methods from the CDN.Konfig table (rows whose Kon_Numer is 736)
 * and returns them with a new synchronization timestamp. callback formats the company schema into
 * the query, adds a modification-time filter when the incoming last update parses as milliseconds,
 * and appends the ordering. It then binds the filter value and maps each row to a PaymentMethod.
 * While reading rows it keeps the latest modification time it has seen, so the returned last
 * update is the newest of the incoming value and every row's time. The prepared statement and
 * result set are stored on the StatementContext rather than in local variables.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.PaymentMethod;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.util.XlProviderUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentMethodListStatement extends XlStatementCallback<ProviderParametersWithPaymentMethods> {

    private static final Logger LOG = LoggerFactory.getLogger(PaymentMethodListStatement.class);

    /**
     * The %s is replaced by the company program id to select the database, and the trailing space
     * lets the filter or ORDER BY be appended directly.
     */
    private static final String QUERY = "SELECT Kon_Lp, Kon_Wartosc, Kon_CzasModyfikacji FROM [%s].CDN.Konfig WHERE Kon_Numer=736 ";

    private static final String ORDER_SUFFIX = "ORDER BY Kon_Lp";

    private final Connection connection;

    private final ProviderParameters parameters;

    private final XlConnectionParameter connectionParameter;

    private final String companyProgramId;

    public PaymentMethodListStatement(Connection connection, ProviderParameters parameters, XlConnectionParameter connectionParameter, String companyProgramId) {
        this.connection = connection;
        this.parameters = parameters;
        this.connectionParameter = connectionParameter;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected ProviderParametersWithPaymentMethods callback(StatementContext ctx) throws SQLException,
            XlProviderException {
        ProviderParametersWithPaymentMethods paymentsDto = new ProviderParametersWithPaymentMethods();
        List<PaymentMethod> paymentMethods = new LinkedList<PaymentMethod>();
        StringBuilder query = new StringBuilder(String.format(QUERY, companyProgramId));
        Date lastUpdate = null;

        // The incoming last update is read as epoch milliseconds. If it does not parse, no filter
        // is added and lastUpdate stays null, so the returned value then depends only on the rows
        // read.
        if (parameters != null && parameters.getLastUpdate() != null) {
            try {
                lastUpdate = new Date(Long.parseLong(parameters.getLastUpdate()));
                // This placeholder is the only one in the query and is bound below, after the
                // statement is prepared.
                query.append("AND Kon_CzasModyfikacji > ? ");
            } catch (NumberFormatException e) {
                LOG.debug("Cannot parse lastUpdate timestamp = {}", parameters.getLastUpdate());
            }
        }
        query.append(ORDER_SUFFIX);

        LOG.debug("Executing query = {}", query.toString());

        ctx.setPreparedStatement(connection.prepareStatement(query.toString()));

        if (lastUpdate != null) {
            // Milliseconds are converted to the integer seconds counted from XlProviderUtils'
            // start epoch, the unit the Kon_CzasModyfikacji column is compared in.
            ctx.getPreparedStatement().setInt(1, XlProviderUtils.getXlLongDateFromMillis(lastUpdate.getTime()));

            LOG.debug("Setting filter parameter Knt_CzasModyfikacji = {}", XlProviderUtils.getXlLongDateFromMillis(lastUpdate.getTime()));
        }

        ctx.setResultSet(ctx.getPreparedStatement().executeQuery());
        ResultSet resultSet = ctx.getResultSet();

        while (resultSet.next()) {

            PaymentMethod paymentMethod = new PaymentMethod();
            int programId = resultSet.getInt(1);
            paymentMethod.setPaymentMethodProgramId(String.valueOf(programId));

            // The stored value is cut at the first run of two or more whitespace characters
            // followed by digits, and only the text before it is kept. For example, "Cash   7"
            // gives the name "Cash".
            String[] names = resultSet.getString(2).trim().split("\\s{2,}\\d+");
            paymentMethod.setName(names[0]);

            paymentMethods.add(paymentMethod);

            // getInt returns 0 for SQL NULL, which converts back to the start epoch itself.
            Integer currentLastUpdateWithSec = resultSet.getInt(3);

            Date currentLastUpdate = XlProviderUtils.getMillisFromXlLongDate(currentLastUpdateWithSec) != null ?
                    new Date(XlProviderUtils.getMillisFromXlLongDate(currentLastUpdateWithSec)) :
                    XlProviderUtils.getXlLongDateStartEpoch();

            // Keeps the maximum modification time, so the next run only fetches entries changed
            // after the newest one returned here.
            if (lastUpdate == null || lastUpdate.compareTo(currentLastUpdate) < 0) {
                lastUpdate = currentLastUpdate;
            }

        }

        paymentsDto.setPaymentMethods(paymentMethods);
        LOG.debug("Amount of fetched payments = {}", paymentMethods.size());

        // This branch is reached only when no filter was parsed and no rows came back; the
        // original string is then passed through unchanged, even if it was unparseable.
        if (lastUpdate == null) {
            paymentsDto.setLastUpdate(parameters != null ? parameters.getLastUpdate() : null);
        } else {
            paymentsDto.setLastUpdate(Long.toString(lastUpdate.getTime()));
        }

        return paymentsDto;
    }
}

/*
 * Reads the payment methods of one company database, one per row of FormyPlatnosci whose
 * FPl_NieAktywny is 0, and returns them inside a ProviderParametersWithPaymentMethods. callback
 * runs the query on the given connection through the inherited ps and resultSet fields. It joins
 * each id and name into a string and passes that string's hash from countHash, with the incoming
 * parameters, to updateParameters. When that call returns true the list is replaced by an empty
 * one. getQueryToCheckConnection reuses the same query limited to one row.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.PaymentMethod;
import com.cybevo.saldeo.sync.provider.commons.domain.paymentmethod.ProviderParametersWithPaymentMethods;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementSynchronizedQueryCallback;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement that fetches payment methods.
 *
 */
public class PaymentListStatement extends OptimaStatementSynchronizedQueryCallback<ProviderParametersWithPaymentMethods>{

    /**
     * The first %s is a prefix for the select list: empty for the full read and TOP 1 for the
     * connection check. The second %s is the database name. Sorting by FPl_ImportRowId keeps the
     * row order, and so the hash input, the same for the same rows.
     */
    private final static String BASE_QUERY =
            "select %s FPl_ImportRowId, FPl_Nazwa from [%s].CDN.FormyPlatnosci "
                    + "where FPl_NieAktywny = 0 "
                    + "order by FPl_ImportRowId desc;";

    private static final Logger LOG = LoggerFactory.getLogger(PaymentListStatement.class);

    private final Connection con;

    private ProviderParameters parameters;

    private String companyProgramId;
    
    public PaymentListStatement(Connection con, String companyProgramId, ProviderParameters parameters) {
	this.con = con;
	this.companyProgramId = companyProgramId;
	this.parameters = parameters;
    }

    @Override
    protected ProviderParametersWithPaymentMethods callback() throws SQLException, OptimaProviderException {
	
	ProviderParametersWithPaymentMethods results = new ProviderParametersWithPaymentMethods();
	
	List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
	
	StringBuilder resultStringBuilder = new StringBuilder();
	
        // The prefix is empty, so every matching row is read.
        StringBuilder sbq = new StringBuilder(String.format(BASE_QUERY, "", companyProgramId));

        String query = sbq.toString();
        
        logParameters(companyProgramId, "PARAMATERS ON START", parameters);
        LOG.debug(companyProgramId + "; Execute query: " + query);
        ps = con.prepareStatement(query);
        resultSet = ps.executeQuery();

        while (resultSet.next()) {
            
            PaymentMethod paymentMethod = new PaymentMethod();
            
            String paymentMethodProgramId = resultSet.getString(1);
            String name = resultSet.getString(2);

            paymentMethod.setPaymentMethodProgramId(paymentMethodProgramId);
            paymentMethod.setName(name);
            paymentMethods.add(paymentMethod);
            
            // update md5 count 
            resultStringBuilder.append(paymentMethodProgramId);
            resultStringBuilder.append(name);

        }
        // The hash is taken over ids and names appended in row order, e.g. rows (1, Cash) and (2,
        // Card) give the input 1Cash2Card.
        String hashtext = countHash(resultStringBuilder);
        LOG.debug(companyProgramId + "; Payment methods found size " + paymentMethods.size());
        results.setPaymentMethods(paymentMethods);
        
        // If updateParameters returns true, the caller gets the parameters with an empty payment
        // method list; the log ties this case to an unchanged hash.
        if (updateParameters(results, null, null, hashtext, parameters)) {
            LOG.debug("There were " + results.getPaymentMethods().size() + " paymentMethods and md5 are the same. PaymentMethods are cleared.");
            results.setPaymentMethods(Collections.<PaymentMethod>emptyList());
        }
        
        logParameters(companyProgramId, "PARAMETERS ON END", results);
	
	return results;
    }

    @Override
    protected Logger getLogger() {
	return LOG;
    }

    @Override
    protected String getQueryToCheckConnection() {
        return String.format(BASE_QUERY, "TOP 1", companyProgramId);
    }
}

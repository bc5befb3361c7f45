/*
 * Reads the companies_configuration table and reports which provider operations are switched on by
 * at least one of its rows. The outer class is a connection callback: its callback wraps the
 * connection it is given in the inner statement callback and runs it, and the inner class reads
 * connParam from the outer instance. The inner callback first keeps the candidate operations whose
 * lowercased name appears as a column of the table. It then counts, for each kept operation, the
 * rows that hold true in that column. Operations with a count above zero make up the result.
 */
package com.cybevo.saldeo.sync.provider.mssql.query;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderOperation;
import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderSupportOperation;
import com.cybevo.saldeo.sync.provider.mssql.exception.MssqlProviderException;
import com.cybevo.saldeo.sync.provider.mssql.model.MssqlConnectionParameter;
import com.cybevo.saldeo.sync.provider.mssql.util.CompaniesConfigurationStatementCallback;
import com.cybevo.saldeo.sync.provider.mssql.util.MssqlConnectionCallback;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderSupportOperationListQuery extends MssqlConnectionCallback<ProviderSupportOperation>{
    
    /**
     * Candidate operations are every ProviderOperation except CATEGORY_PATTERN, so
     * CATEGORY_PATTERN is never reported by this query even if the table has a matching column.
     */
    public static final EnumSet<ProviderOperation> ALL_OPERATIONS = EnumSet.complementOf(EnumSet.of(ProviderOperation.CATEGORY_PATTERN)); 
      
    private static final Logger LOG = LoggerFactory.getLogger(ProviderSupportOperationListQuery.class);
    
    public ProviderSupportOperationListQuery(MssqlConnectionParameter connParam){
        super(connParam);
    }

    @Override
    protected ProviderSupportOperation callback(Connection con) throws MssqlProviderException {
        // The statement callback uses the connection handed in by the base class, and the base
        // class owns its lifecycle.
        return new ProviderSupportOperationListStatement(con).execute();
    }
    private class ProviderSupportOperationListStatement extends CompaniesConfigurationStatementCallback<ProviderSupportOperation>{
        
        /**
         * The database and table names are put into the text with String.format rather than bound,
         * because a prepared statement cannot bind identifiers.
         */
        private final static String QUERY = "select * from %s.%s";
        
        private final Connection connection;

        public ProviderSupportOperationListStatement(Connection connection) {
            this.connection = connection;
        }
        
        @Override
        protected ProviderSupportOperation callback() throws SQLException, MssqlProviderException{
            final String query = String.format(QUERY, connParam.getSaldeoDbName(), "companies_configuration");
            LOG.debug("Invoking query: {}", query);
            ps = connection.prepareStatement(query);
            resultSet = ps.executeQuery();
            final ResultSetMetaData metaData = resultSet.getMetaData();
            
            // JDBC column indexes are 1-based, so the loop runs from 1 to getColumnCount()
            // inclusive. Names are lowercased so they compare equal to the lowercased enum names
            // whatever case the server reports.
            final List<String> columns = new ArrayList<String>(metaData.getColumnCount());
            for(int i = 1; i < metaData.getColumnCount() + 1 ; ++i){
                columns.add(metaData.getColumnName(i).toLowerCase());             
            }
            
            final List<ProviderOperation> supportedOperation = new ArrayList<>();
            
            // only operations that have a column in the configuration table are read
            for(ProviderOperation operation: ALL_OPERATIONS){
                if(columns.contains(operation.name().toLowerCase())){
                    supportedOperation.add(operation);
                }
            }
            
            // With an empty table, newInstance() is called with no list, so no operation is
            // reported.
            if(resultSet.next()){
                // Each supported operation is seeded with 0 so that addMethod's get never returns
                // null when it unboxes and increments.
                Map<ProviderOperation, Integer> operations = new EnumMap<>(ProviderOperation.class);
                
                for(ProviderOperation providerOperation: supportedOperation){
                    operations.put(providerOperation, 0);
                }
              
                // A do-while is used because the if above has already moved to the first row, and
                // a plain while would skip it.
                do{
                    for(ProviderOperation providerOperation: supportedOperation){
                        // getBoolean returns false for SQL NULL, so a NULL flag counts as not
                        // enabled.
                        addMethod(providerOperation, operations, resultSet.getBoolean(providerOperation.name().toLowerCase()));
                    }                    
                }while(resultSet.next());
                
                List<ProviderOperation> finalOperation = new LinkedList<>();
                
                // EnumMap iterates in enum declaration order, so the result lists operations in
                // that order. For example, rows (1,0), (0,0) and (1,0) for two operations give
                // counts 2 and 0, and only the first operation is kept.
                for(Map.Entry<ProviderOperation, Integer> entry: operations.entrySet()){
                    if(entry.getValue() > 0){
                        finalOperation.add(entry.getKey());
                    }
                }
                
                return ProviderSupportOperation.newInstance(finalOperation);
            }else{
                return ProviderSupportOperation.newInstance();
            }
        }
        
        /**
         * Adds one to the operation's row count when the row's flag is true, and leaves the count
         * alone otherwise.
         */
        private void addMethod(ProviderOperation operation, Map<ProviderOperation, Integer> operations, boolean supported){
            if(supported){
                operations.put(operation,operations.get(operation) + 1);
            }
        }
    }
}

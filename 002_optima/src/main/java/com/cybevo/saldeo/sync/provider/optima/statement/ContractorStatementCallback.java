package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementSynchronizedQueryCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Abstract Callback to create query to fetch contractors from optima mssql database that is used for information about contractor and counting
 * existing database records.
 */
public abstract class ContractorStatementCallback<K> extends OptimaStatementSynchronizedQueryCallback<K> {
   /**
    * Connection to database (must be open when the statement is executed).
    */
   protected final Connection connection;
   /**
    * Parameters of providers.
    */
   protected final ProviderParameters parameters;
   /**
    * ID of program company .
    */
   protected final String companyProgramId;
   /**
    * Optima contractors types to sync
    */
   protected final List<OptimaContractorTypes> contractorTypes;

   /**
    * Create new instance of ContractorStatementCallback.
    *
    * @param connection       - connection to database from which data are fetched.
    * @param companyProgramId - id of company to which contractors belongs.
    * @param parameters       - parameters of this sync provider process.
    * @param contractorTypes- optima contractors types to sync
    */
   public ContractorStatementCallback(Connection connection, String companyProgramId, ProviderParameters parameters, List<OptimaContractorTypes> contractorTypes) {
      super();
      this.connection = connection;
      this.companyProgramId = companyProgramId;
      this.parameters = parameters;
      this.contractorTypes = contractorTypes;
   }

   /**
    * Create filter part of base query to fetch all contractors from table contractors. This do not take into account union with table of bank account.
    * Filter's base on create filter part of query based on Contructor update date and id. when invoke method with parameters not set or null, empty
    * value (no filtering) value is returned: {@code ""}
    *
    * @return string with create parts of query.
    */
   protected String getFilterQueryPart() {
      // Null parameters mean a full read with no id or date filter.
      if (parameters != null) {
         String filter = "";
         // With both values, a row passes if it was modified after lastUpdate or has an id above
         // lastId. The placeholder order is timestamp then id, matching setQueryParameters.
         if (parameters.getLastUpdate() != null && parameters.getLastId() != null) {
            filter = " (Knt_TS_Mod > ? or Knt_KntId > ?)";
         } else if (parameters.getLastId() != null) {
            filter = " Knt_KntId > ?";
         } else if (parameters.getLastUpdate() != null) {
            filter = " Knt_TS_Mod > ?";
         }
         // Starts with " and " because the result is appended after an existing WHERE condition.
         return filter.isEmpty() ? "" : " and " + filter;
      }
      return "";
   }

   /**
    * Set param values to query has been generated using method getFilterQueryPart(). Setters are inserted in order of create query: First lastUpdate
    * (if is not null), second lastId. (if is not null).
    *
    * @param preparedStatement - statement to set the parameters on.
    * @throws SQLException
    */
   protected void setQueryParameters(PreparedStatement preparedStatement) throws SQLException {
      if (parameters != null) {
         // JDBC positions start at 1 and advance only for values that are set, so with only lastId
         // that value binds to position 1.
         int parameterPosition = 1;
         if (parameters.getLastUpdate() != null) {
            Timestamp ts = new Timestamp(Long.parseLong(parameters.getLastUpdate()));
            preparedStatement.setTimestamp(parameterPosition++, ts);
         }
         if (parameters.getLastId() != null) {
            // lastId must fit in an int; a larger or non-numeric value throws
            // NumberFormatException.
            preparedStatement.setInt(parameterPosition++, Integer.parseInt(parameters.getLastId()));
         }
      }
   }

   /**
    * Create filter by optima contractor types
    *
    * @return filter part of query, or empty string when no types are given.
    */
   protected String getContractorTypeFilterQueryPart() {
      // A null or empty list adds no type restriction. Two types give " and (colA = 1 or colB =
      // 1)", using each getColumnName().
      if (contractorTypes != null && contractorTypes.size() > 0) {
         StringBuilder sbq = new StringBuilder();
         sbq.append(" and (");
         for (int i = 0; i < contractorTypes.size(); i++) {
            sbq.append(contractorTypes.get(i).getColumnName() + " = 1");
            if (contractorTypes.size() - 1 > i) {
               sbq.append(" or ");
            } else {
               sbq.append(")");
            }
         }
         return sbq.toString();
      }
      return "";
   }

}

/*
 * Reads active, non-archived entries of the 'Lokalizacje' dictionary from the company's XL
 * database and returns them as a single location dimension, fetching only new or changed entries.
 * callback takes the stored last id and last modification time from the shared provider
 * parameters. createQuery turns the positive ones into '?' filters, and setProviderParameters
 * binds them in the same order. The mapped rows then go to updateProviderParameters, which writes
 * the highest values back for the next run. The statement and result set are handed to the
 * StatementContext rather than closed here.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimension;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;
import com.cybevo.saldeo.sync.provider.xl.util.XlProviderUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionLocationStatement extends XlStatementCallback<XlDimension> {

  private static final Logger LOG = LoggerFactory.getLogger(DimensionLocationStatement.class);
  
  public static final String LOCATION_LAST_ID_KEY = "locationLastId";
  public static final String LOCATION_LAST_UPDATE_KEY = "locationLastUpdate";
  
  private static final String LOCATION_DIMENSION_NAME = "Lokalizacja";
  private static final String LOCATION_DIMENSION_DESC = "Lokalizacje zsynchronizowane z programu Comarch ERP XL Vateri";

  
  private static final String LOCATION_QUERY =
      "SELECT SLW_ID, SLW_WartoscS, SLW_Nazwa, SLW_CzasModyfikacji " +
      "FROM [%s].CDN.Slowniki WHERE SLW_Kategoria='Lokalizacje' AND SLW_Aktywny=1 AND " +
      "SLW_Archiwalny=0 %s";
  
  private final Connection connection;
  
  private final XlConnectionParameter connectionParameter;
  
  private final ProviderParameters parameters;
  
  private final String companyProgramId;
  
  public DimensionLocationStatement(Connection connection, XlConnectionParameter connectionParameter, ProviderParameters parameters,
      String companyProgramId) {
    this.connection = connection;
    this.connectionParameter = connectionParameter;
    this.parameters = parameters;
    this.companyProgramId = companyProgramId;
  }

  /**
   * Retrieves locations with id greater than param locationLastId or updatedTime greater than
   * param locationLastUpdate
   */
  @Override
  protected XlDimension callback(StatementContext context) throws SQLException, XlProviderException {
    // A positive value turns on its filter in createQuery and its binding in
    // setProviderParameters; zero or below leaves it out, so with both at zero every active entry
    // is read.
    Integer lastId = XlProviderUtils.getLastId(parameters, LOCATION_LAST_ID_KEY, "");
    Integer lastUpdate = XlProviderUtils.getLastUpdate(parameters, LOCATION_LAST_UPDATE_KEY, "");
    
    LOG.debug("Provider parameters: lastId={}, lastUpdate={}", lastId, lastUpdate);
    
    String query = createQuery(lastId, lastUpdate);
    LOG.debug("Executing query: {}", query);
    
    // The statement is stored on the context before binding, and the number and order of '?'
    // placeholders produced by createQuery must match what setProviderParameters binds, or
    // execution fails.
    context.setPreparedStatement(connection.prepareStatement(query));
    setProviderParameters(context, lastId, lastUpdate);
    
    ResultSet rs = context.getPreparedStatement().executeQuery();
    context.setResultSet(rs);
    
    XlDimension locationsDimension = new XlDimension(LOCATION_DIMENSION_NAME,
        LOCATION_DIMENSION_DESC);
    
    // SLW_WartoscS becomes the value name and SLW_Nazwa its description; the modification time is
    // read as an int, the same unit the lastUpdate filter compares against.
    while (rs.next()) {
      XlDimensionValue location = new XlDimensionValue();
      location.setProgramId(rs.getInt(1));
      location.setName(rs.getString(2));
      location.setDescription(rs.getString(3));
      location.setLastUpdate(rs.getInt(4));
      locationsDimension.getValues().add(location);
    }
    
    // Runs only after every row has been read, so an exception while reading leaves the stored
    // parameters unchanged.
    updateProviderParameters(lastId, lastUpdate, locationsDimension);

    return locationsDimension;
  }
  
  /**
   * Updates provider parameters with newest lastId and lastUpdate from locations list.
   */
  private void updateProviderParameters(Integer lastId, Integer lastUpdate,
      XlDimension locationsDimension) {
    // Each maximum is tracked separately. For example, with lastId 10, lastUpdate 500 and rows
    // (12, 480) and (11, 520), the stored values become 12 and 520; with no rows the old values
    // are written back as they were.
    for (XlDimensionValue location : locationsDimension.getValues()) {
      if (location.getProgramId() > lastId) {
        lastId = location.getProgramId();
      }
      if (location.getLastUpdate() > lastUpdate) {
        lastUpdate = location.getLastUpdate();
      }
    }
    parameters.getParameters().put(LOCATION_LAST_ID_KEY, lastId.toString());
    parameters.getParameters().put(LOCATION_LAST_UPDATE_KEY, lastUpdate.toString());
  }
  
  private String createQuery(Integer lastId, Integer lastUpdate) {
    String filter = null;
    
    // Cases: lastId 5 and lastUpdate 100 give "AND ( SLW_ID > ? OR SLW_CzasModyfikacji > ? )", so
    // both new and modified entries match; lastId 5 alone gives "AND ( SLW_ID > ? )"; lastUpdate
    // 100 alone gives "AND SLW_CzasModyfikacji > ?"; both zero leave filter null.
    if (lastId > 0) {
      filter = "AND ( SLW_ID > ?";
    }
    if (lastUpdate > 0) {
      if (filter != null) {
        filter += " OR SLW_CzasModyfikacji > ? )";
      } else {
        filter = "AND SLW_CzasModyfikacji > ?";
      } 
    } else {
      if (filter != null) {
        filter += " )";
      }
    }
    // companyProgramId is placed into the [%s] database name by formatting, not by binding; a null
    // filter becomes an empty suffix.
    return String.format(LOCATION_QUERY, companyProgramId, filter != null ? filter : "");
  }

  private void setProviderParameters(StatementContext context, Integer lastId, Integer lastUpdate)
      throws SQLException {
    // Mirrors createQuery: the id placeholder comes first when lastId is positive, so the update
    // value goes to index 2 in that case and to index 1 otherwise.
    if (lastId > 0) {
      context.getPreparedStatement().setInt(1, lastId);
      if (lastUpdate > 0) {
        context.getPreparedStatement().setInt(2, lastUpdate);
      }
    } else if (lastUpdate > 0) {
      context.getPreparedStatement().setInt(1, lastUpdate);
    }
  }
}

/*
 * Reads named entries of the CDN.Serie table from the company's XL database and returns them as a
 * single series dimension, fetching only new or changed entries. callback takes the stored last id
 * and last modification time from the provider parameters, passing companyProgramId to the lookup.
 * It builds the filter with XlProviderUtils.createLastFilterForQuery, binds the positive values,
 * maps the rows, and then stores the highest id and modification time seen for the next run. The
 * statement and result set are handed to the StatementContext rather than closed here.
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

public class DimensionSeriesStatement extends XlStatementCallback<XlDimension> {

  private static final Logger LOG = LoggerFactory.getLogger(DimensionSeriesStatement.class);
  
  public static final String SERIES_LAST_ID_KEY = "seriesLastId";
  public static final String SERIES_LAST_UPDATE_KEY = "seriesLastUpdate";
  
  private static final String SERIES_DIMENSION_NAME = "Seria";
  private static final String SERIES_DIMENSION_DESC = "Serie zsynchronizowane z programu Comarch ERP XL Vateri";
  
  private static final String SERIES_QUERY =
      "SELECT SER_GIDNumer, SER_Nazwa, SER_Opis, SER_CzasModyfikacji " +
      "FROM [%s].CDN.Serie WHERE SER_Nazwa IS NOT NULL AND SER_Nazwa <> '' %s";
  
  private final Connection connection;
  
  private final XlConnectionParameter connectionParameter;
  
  private final ProviderParameters parameters;
  
  private final String companyProgramId;
  
  public DimensionSeriesStatement(Connection connection, XlConnectionParameter connectionParameter,
      ProviderParameters parameters, String companyProgramId) {
    this.connection = connection;
    this.connectionParameter = connectionParameter;
    this.parameters = parameters;
    this.companyProgramId = companyProgramId;
  }

  /**
   * Retrieves series with id greater than param seriesLastId and updatedTime greater than
   * param seriesLastUpdate
   */
  @Override
  protected XlDimension callback(StatementContext context) throws SQLException, XlProviderException {
    // A value of zero or below skips its binding in setProviderParameters.
    Integer lastId = XlProviderUtils.getLastId(parameters, SERIES_LAST_ID_KEY, companyProgramId);
    Integer lastUpdate = XlProviderUtils.getLastUpdate(parameters, SERIES_LAST_UPDATE_KEY,
        companyProgramId);
    
    LOG.debug("Provider parameters: lastId={}, lastUpdate={}", lastId, lastUpdate);
    
    String query = createQuery(lastId, lastUpdate);
    LOG.debug("Executing query: {}", query);
    
    // The filter text comes from XlProviderUtils, so its placeholder count and order must match
    // what setProviderParameters binds.
    context.setPreparedStatement(connection.prepareStatement(query));
    setProviderParameters(context, lastId, lastUpdate);
    
    ResultSet rs = context.getPreparedStatement().executeQuery();
    context.setResultSet(rs);
    
    XlDimension seriesDimension = new XlDimension(SERIES_DIMENSION_NAME,
        SERIES_DIMENSION_DESC);
    
    // SER_GIDNumer becomes the program id, SER_Nazwa the name and SER_Opis the description; the
    // query already excludes null or empty names.
    while (rs.next()) {
      XlDimensionValue series = new XlDimensionValue();
      series.setProgramId(rs.getInt(1));
      series.setName(rs.getString(2));
      series.setDescription(rs.getString(3));
      series.setLastUpdate(rs.getInt(4));
      seriesDimension.getValues().add(series);
    }
    
    // Runs after all rows have been read, so a read failure leaves the stored parameters
    // untouched.
    updateProviderParameters(lastId, lastUpdate, seriesDimension);

    return seriesDimension;
  }
  
  /**
   * Updates provider parameters with newest lastId and lastUpdate from series list.
   */
  private void updateProviderParameters(Integer lastId, Integer lastUpdate,
      XlDimension seriesDimension) {
    // Both maxima move independently: from lastId 3 and lastUpdate 900, rows (4, 850) and (2, 950)
    // store 4 and 950; with no rows the old values are written back.
    for (XlDimensionValue series : seriesDimension.getValues()) {
      if (series.getProgramId() > lastId) {
        lastId = series.getProgramId();
      }
      if (series.getLastUpdate() > lastUpdate) {
        lastUpdate = series.getLastUpdate();
      }
    }
    parameters.getParameters().put(SERIES_LAST_ID_KEY, lastId.toString());
    parameters.getParameters().put(SERIES_LAST_UPDATE_KEY, lastUpdate.toString());
  }
  
  private String createQuery(Integer lastId, Integer lastUpdate) {
    String filter = XlProviderUtils.createLastFilterForQuery(lastId, "SER_GIDNumer", lastUpdate,
        "SER_CzasModyfikacji");
    
    // A null filter becomes an empty suffix, which reads every series with a non-empty name.
    return String.format(SERIES_QUERY, companyProgramId, filter != null ? filter : "");
  }

  private void setProviderParameters(StatementContext context, Integer lastId, Integer lastUpdate)
      throws SQLException {
    // Binding assumes the id placeholder comes before the update placeholder when both values are
    // positive, so the update value goes to index 2 in that case and to index 1 when only it is
    // positive.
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

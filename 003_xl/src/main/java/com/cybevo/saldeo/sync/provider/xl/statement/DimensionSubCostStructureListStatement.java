/*
 * Returns the subtree of cost structure nodes (FRS_StrTyp 1001, active today) below one parent
 * node in FrmStruktura. Each call queries the direct children of the parent held in parameters.
 * Each child starts as a copy of the parent and takes its own id, dotted name and modification
 * time. A new instance of this statement then runs on every child, so one execute yields the whole
 * subtree in pre-order. A node is kept when its id exceeds lastId or its modification time exceeds
 * lastUpdate, but recursion goes into every child, so changed nodes below unchanged ones are still
 * found. No thresholds are written back here.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallbackList;
import com.cybevo.saldeo.sync.provider.xl.domain.XlDimensionValue;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionSubCostStructureListStatement extends XlStatementCallbackList<XlDimensionValue> {

  private static final Logger LOG =
      LoggerFactory.getLogger(DimensionSubCostStructureListStatement.class);
  
  /**
   * Dates are compared as day counts from 1800-12-28, with a missing value counted as 0. A node
   * must have started today or before and either have no end (0) or end after today.
   */
  private static final String SUB_STRUCTURE_QUERY =
      "SELECT FRS_GIDNumer, FRS_Nazwa, FRS_CzasModyfikacji " +
      "FROM [%s].CDN.FrmStruktura " +
      "WHERE FRS_GRONumer=? AND FRS_StrTyp=1001 AND " +
      "COALESCE(FRS_AktywnyOd, 0) <= DATEDIFF(DAY, CONVERT(DATETIME, '1800-12-28', 120), CONVERT(DATETIME, CAST(GETDATE() AS DATE), 120)) AND " +
      "(COALESCE(FRS_AktywnyDo, 0) = 0 OR FRS_AktywnyDo > DATEDIFF(DAY, CONVERT(DATETIME, '1800-12-28', 120), CONVERT(DATETIME, CAST(GETDATE() AS DATE), 120))) " +
      "ORDER BY FRS_ID";
  
  private final Connection connection;
  
  private final XlConnectionParameter connectionParameter;
  
  private final SubCostStructureParameters parameters;
  
  private final String companyProgramId;
  
  public DimensionSubCostStructureListStatement(Connection connection,
      XlConnectionParameter connectionParameter, SubCostStructureParameters parameters,
      String companyProgramId) {
    this.connection = connection;
    this.connectionParameter = connectionParameter;
    this.parameters = parameters;
    this.companyProgramId = companyProgramId;
  }

  @Override
  protected List<XlDimensionValue> callback(StatementContext context)
      throws SQLException, XlProviderException {
    String query = String.format(SUB_STRUCTURE_QUERY, companyProgramId);
    context.setPreparedStatement(connection.prepareStatement(query));
    // The parent's program id binds FRS_GRONumer.
    context.getPreparedStatement().setInt(1, parameters.getParent().getProgramId());
    
    LOG.debug("Executing query = {}", query);
    
    ResultSet rs = context.getPreparedStatement().executeQuery();
    context.setResultSet(rs);
    
    // All rows are read into this list before any recursive call runs a query.
    List<XlDimensionValue> children = new LinkedList<>();
    while (rs.next()) {
      // Starting from a copy of the parent lets the child inherit the parent's other fields and
      // its name, which appendName then extends.
      XlDimensionValue child = XlDimensionValue.copyOf(parameters.getParent());
      child.setProgramId(rs.getInt(1));
      
      appendName(child, rs.getString(2));
      
      child.setLastUpdate(rs.getInt(3));
      children.add(child);
    }
    
    LOG.debug("Amount of fetched children for parent[id={}, name={}]: {}",
        parameters.getParent().getProgramId(), parameters.getParent().getName(), children.size());
    
    List<XlDimensionValue> notSynchronizedChildren = new LinkedList<>();
    for (XlDimensionValue child : children) {
      // For example, with lastId 10 and lastUpdate 600, a child with id 15 is kept, one with id 8
      // and modification time 700 is kept, and one with id 8 and time 500 is dropped, though its
      // descendants are still checked.
      if (child.getProgramId() > parameters.getLastId() ||
        child.getLastUpdate() > parameters.getLastUpdate()) {
        notSynchronizedChildren.add(child);
      }
      
      // The child becomes the parent of the nested statement, while lastId and lastUpdate are
      // passed down unchanged; the nested results follow their parent node in the output.
      notSynchronizedChildren.addAll(
          new DimensionSubCostStructureListStatement(connection, connectionParameter,
              new SubCostStructureParameters(child, parameters), companyProgramId).execute());
    }
    
    return notSynchronizedChildren;
  }
  
  /**
   * Example: parent "Dział" and row name "Kadry" give "Dział.Kadry"; a blank row name keeps the
   * parent's name, and a blank parent name takes the row name alone.
   */
  private void appendName(XlDimensionValue to, String name) {
    if (StringUtils.isNotBlank(to.getName())) {
      if (StringUtils.isNotBlank(name)) {
        to.setName(to.getName() + "." + name);
      }
    } else {
      if (StringUtils.isNotBlank(name)) {
        to.setName(name);
      }
    }
  }
  
  /**
   * Immutable holder of the parent node and the two thresholds, which every level of the recursion
   * shares unchanged.
   */
  public static final class SubCostStructureParameters {
    
    private final XlDimensionValue parent;
    
    private final Integer lastId;
    
    private final Integer lastUpdate;
    
    public SubCostStructureParameters(XlDimensionValue parent, Integer lastId,
        Integer lastUpdate) {
      this.parent = parent;
      this.lastId = lastId;
      this.lastUpdate = lastUpdate;
    }

    /**
     * Copies the thresholds from the enclosing level and replaces only the parent.
     */
    public SubCostStructureParameters(XlDimensionValue parent,
        SubCostStructureParameters parameters) {
      this.parent = parent;
      this.lastId = parameters.lastId;
      this.lastUpdate = parameters.lastUpdate;
    }
    
    public XlDimensionValue getParent() {
      return parent;
    }

    public Integer getLastId() {
      return lastId;
    }

    public Integer getLastUpdate() {
      return lastUpdate;
    }
  }
}

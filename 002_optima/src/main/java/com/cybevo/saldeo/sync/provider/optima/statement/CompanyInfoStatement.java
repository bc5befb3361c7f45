package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.company.CompanyInfo;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallbackList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement created for direct SQL query to core (INIT data base) database to fetch all active companies of the Optima mssql app
 * instance based on connection to core database. This class do not use company program id to fetch data (this class use
 * direct company based) databases. Callback return list of CompanyInfo objects.
 *
 */
public final class CompanyInfoStatement extends OptimaStatementCallbackList<CompanyInfo> {

    /**
     * Create logger for the current class.
     */
    private static Logger LOG = LoggerFactory.getLogger(CompanyInfoStatement.class);
    /**
     * Connection to database. If method execute is invoked, connection must be opened.
     */
    private final Connection con;
    /**
     * Optima mssql specyfic parameters of connections to core database.
     */
    private OptimaConnectionParameter connParams;
    /**
     * Template of query.
     */
    private static final String COMPANIES_QUERY = "select Baz_Nazwa, Baz_dostep, Baz_Opis FROM [%s].[CDN].[Bazy] where Baz_Nieaktywna = ?";

    /**
     * Constructor. Create new instance of CompanyInfoStatement.
     * @param con - connection to database to fetch all exist companies.
     * @param connParams - optima mssql specyfic parameters of connection to database.
     */
    public CompanyInfoStatement(Connection con, OptimaConnectionParameter connParams) {
        this.con = con;
        this.connParams = connParams;
    }

    /**
     * Returns one CompanyInfo per active row of CDN.Bazy, or an empty list when no row matches.
     */
    @Override
    protected List<CompanyInfo> callback() throws SQLException {
        List<CompanyInfo> result = new ArrayList<>();

        // A database name cannot be bound as a parameter, so getDbConf() is formatted into the
        // bracketed name; only the inactive flag is bound.
        String query = String.format(COMPANIES_QUERY, connParams.getDbConf());
        ps = con.prepareStatement(query);
        // Binds Baz_Nieaktywna = 0, keeping only active companies.
        ps.setInt(1, 0);
        resultSet = ps.executeQuery();
        LOG.debug("Execute query " + query);
        while (resultSet.next()) {
            resultSet.getString(1);
            // The program id is the part of Baz_dostep before the first comma, with "NET:"
            // removed, e.g. "NET:abc,def" gives "abc". Baz_dostep must not be null here.
            String companyProgramId = resultSet.getString(2).split(",")[0].replace("NET:", "");
            // Each run of whitespace in Baz_Nazwa becomes one underscore, e.g. "My  Firm A" gives
            // "My_Firm_A".
            CompanyInfo e = new CompanyInfo(companyProgramId, resultSet.getString(1).replaceAll("\\s+", "_"));
            result.add(e);
        }
        return result;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}

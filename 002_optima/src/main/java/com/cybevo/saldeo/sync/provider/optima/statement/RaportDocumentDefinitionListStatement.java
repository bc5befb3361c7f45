/*
 * Lists the document definitions of one company database whose DDf_Nieaktywna is 0, each row
 * becoming an OptimaDocumentDefinitionDto with symbol, numbering and direction.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.optima.domain.OptimaDocumentDefinitionDto;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallbackList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaportDocumentDefinitionListStatement extends OptimaStatementCallbackList<OptimaDocumentDefinitionDto> {

    /**
     * Created for RaportListStatement, so these log lines appear under that class's logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RaportListStatement.class);

    /**
     * The single %s takes the database name; rows come back in database order, as there is no
     * order by.
     */
    private static final String QUERY =
            "select DDf_Symbol, DDf_Numeracja, DDf_KierunekOrg from [%s].cdn.DokDefinicje where DDf_Nieaktywna=0";

    private final Connection con;
    private final OptimaConnectionParameter connParams;
    private final String companyProgramId;

    public RaportDocumentDefinitionListStatement(Connection con, OptimaConnectionParameter connParams,
	    String companyProgramId) {
	this.con = con;
	this.connParams = connParams;
	this.companyProgramId = companyProgramId;
    }

    @Override
    protected List<OptimaDocumentDefinitionDto> callback() throws SQLException, OptimaProviderException {
	String query = String.format(QUERY, companyProgramId);

	ps = con.prepareStatement(query);
	LOG.debug("Invoking query for raport's document definitions: {}", query);
	resultSet = ps.executeQuery();
	// An empty result gives an empty list, not null.
	List<OptimaDocumentDefinitionDto> definitions = new LinkedList<>();
	while (resultSet.next()) {
	    definitions.add(getNextDocumentDefinition());
	}
	LOG.debug("Amount of fetched raport's document definitions: {}", definitions.size());
	return definitions;
    }

    @Override
    protected Logger getLogger() {
	return LOG;
    }

    /**
     * Maps the current row of resultSet, so it must follow a true next(); the indexes match the
     * select list.
     */
    private OptimaDocumentDefinitionDto getNextDocumentDefinition() throws SQLException {
	OptimaDocumentDefinitionDto definition = new OptimaDocumentDefinitionDto();
	definition.setSymbol(resultSet.getString(1));
	definition.setNumbering(resultSet.getString(2));
	// getInt returns 0 when DDf_KierunekOrg is NULL, so a NULL direction cannot be told apart from
	// 0 here.
	definition.setDirection(resultSet.getInt(3));
	return definition;
    }

}

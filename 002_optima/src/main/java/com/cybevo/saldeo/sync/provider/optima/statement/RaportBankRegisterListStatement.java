/*
 * Lists the bank registers of one company database whose BRa_Nieaktywny is 0, mapping each row to
 * an OptimaBankRegisterDto through the inherited ps and resultSet fields.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.optima.domain.OptimaBankRegisterDto;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallbackList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaportBankRegisterListStatement extends OptimaStatementCallbackList<OptimaBankRegisterDto> {

    /**
     * Created for RaportListStatement, so these log lines appear under that class's logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RaportListStatement.class);

    /**
     * The single %s takes the database name. With no order by, the list follows whatever order the
     * database returns.
     */
    private static final String QUERY =
            "select BRa_Akronim, BRa_RachunekNr, BRa_Symbol from [%s].cdn.BnkRachunki where BRa_Nieaktywny=0";

    private final Connection con;
    private final OptimaConnectionParameter connParams;
    private final String companyProgramId;

    public RaportBankRegisterListStatement(Connection con, OptimaConnectionParameter connParams, String companyProgramId) {
	this.con = con;
	this.connParams = connParams;
	this.companyProgramId = companyProgramId;
    }

    @Override
    protected List<OptimaBankRegisterDto> callback() throws SQLException, OptimaProviderException {
	String query = String.format(QUERY, companyProgramId);

	ps = con.prepareStatement(query);
	LOG.debug("Invoking query for raport's bank registers: {}", query);
	resultSet = ps.executeQuery();
	// An empty result gives an empty list, not null.
	List<OptimaBankRegisterDto> bankRegisters = new LinkedList<>();
	while (resultSet.next()) {
	    bankRegisters.add(getNextBankRegister());
	}
	LOG.debug("Amount of fetched raport's bank registers: {}", bankRegisters.size());
	return bankRegisters;
    }

    @Override
    protected Logger getLogger() {
	return LOG;
    }

    /**
     * Reads the row that resultSet currently points at, so it is only valid after next() returned
     * true; the column indexes follow the select list: acronym, bank number, symbol.
     */
    private OptimaBankRegisterDto getNextBankRegister() throws SQLException {
	OptimaBankRegisterDto bankRegister = new OptimaBankRegisterDto();
	bankRegister.setAcronym(resultSet.getString(1));
	bankRegister.setBankNumber(resultSet.getString(2));
	bankRegister.setSymbol(resultSet.getString(3));
	return bankRegister;
    }

}

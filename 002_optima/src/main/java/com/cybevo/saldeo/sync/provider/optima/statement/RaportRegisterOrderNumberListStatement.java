/*
 * Returns, for each pair of document definition symbol and register symbol, the highest
 * BZp_NumerNr among the records of raports with that pair, sorted by register symbol. Each result
 * row becomes an OptimaRaportRegisterOrderNumberDto.
 */
package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.optima.domain.OptimaRaportRegisterOrderNumberDto;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallbackList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaportRegisterOrderNumberListStatement
	extends OptimaStatementCallbackList<OptimaRaportRegisterOrderNumberDto> {

    /**
     * Created for RaportListStatement, so these log lines appear under that class's logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RaportListStatement.class);

    /**
     * All four %s take the database name. The left joins keep raports with no records, no
     * definition or no register. Unlike RaportListStatement, there is no filter on inactive
     * registers. Example: raports of KP in register R1 holding records numbered 3 and 7 give the
     * row (KP, R1, 7).
     */
    private static final String QUERY =
            "select d.DDf_Symbol, b.BRa_Symbol, max(c.BZp_NumerNr) as \"MaxNumerNr\" "
                    + "from [%s].cdn.BnkRaporty a "
                    + "left join [%s].cdn.DokDefinicje d on d.DDf_DDfID= a.BRp_DDfID "
                    + "left join [%s].cdn.BnkRachunki b on b.BRa_BRaID=a.BRp_BRaID "
                    + "left join [%s].cdn.BnkZapisy c on a.BRp_BRpID=c.BZp_BRpID "
                    + "group by d.DDf_Symbol, b.BRa_Symbol "
                    + "order by BRa_Symbol";

    private final Connection con;
    private final OptimaConnectionParameter connParams;
    private final String companyProgramId;

    public RaportRegisterOrderNumberListStatement(Connection con, OptimaConnectionParameter connParams,
	    String companyProgramId) {
	this.con = con;
	this.connParams = connParams;
	this.companyProgramId = companyProgramId;
    }

    @Override
    protected List<OptimaRaportRegisterOrderNumberDto> callback() throws SQLException, OptimaProviderException {
	String query = String.format(QUERY, companyProgramId, companyProgramId, companyProgramId,
		companyProgramId);
	
	ps = con.prepareStatement(query);
	LOG.debug("Invoking query for raport's raport/register max number: {}", query);
	resultSet = ps.executeQuery();
	// An empty result gives an empty list.
	List<OptimaRaportRegisterOrderNumberDto> raportRegisterNumbers = new LinkedList<>();
	while (resultSet.next()) {
	    raportRegisterNumbers.add(getNextRaportRegisterNumber());
	}
	LOG.debug("Amount of fetched raport's raport/register max numbers: {}", raportRegisterNumbers.size());
	return raportRegisterNumbers;
    }

    @Override
    protected Logger getLogger() {
	return LOG;
    }

    private OptimaRaportRegisterOrderNumberDto getNextRaportRegisterNumber() throws SQLException {
	OptimaRaportRegisterOrderNumberDto number = new OptimaRaportRegisterOrderNumberDto();
	number.setRaport(resultSet.getString(1));
	number.setRegister(resultSet.getString(2));
	// getLong returns 0 when the max is NULL, which happens when no raport in the group has
	// records.
	number.setOrderNumber(resultSet.getLong(3));
	return number;
    }

}

package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.optima.domain.OptimaRaportDto;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaConnectionParameter;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementCallbackList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement that fetches raports of active cash/bank registers.
 *
 */
public class RaportListStatement extends OptimaStatementCallbackList<OptimaRaportDto> {

    private static final Logger LOG = LoggerFactory.getLogger(RaportListStatement.class);

    /**
     * All seven %s take the company database name, so a new placeholder needs a matching argument
     * below. Grouping includes the record numbering string, so a raport whose records use two
     * numbering strings gives two rows. A raport with no records gives one row with NULL there.
     * The where clause on b drops raports with no matching active register. MaxNumerNr is the
     * highest record number already used with that row's numbering string, under any document
     * definition.
     */
    private static final String QUERY =
            "select a.BRp_ImportRowId, a.BRp_NumerPelny, a.BRp_NumerNr, d.DDf_Symbol, a.BRp_DataDok, "
                    + "a.BRp_DataZam, b.BRa_Symbol, c.BZp_NumerString,"
                    + "(select e.numermax from (select max(BZp_NumerNr) numermax, BZp_NumerString "
                    + "from [%s].cdn.BnkZapisy left join [%s].cdn.DokDefinicje on DDf_DDfID = BZp_DDfID "
                    + "where BZp_NumerString = c.BZp_NumerString group by BZp_NumerString) e) "
                    + "as \"MaxNumerNr\""
                    + "from [%s].cdn.BnkRaporty a "
                    + "left join [%s].cdn.DokDefinicje d on d.DDf_DDfID= a.BRp_DDfID "
                    + "left join [%s].cdn.BnkRachunki b on b.BRa_BRaID=a.BRp_BRaID "
                    + "left join [%s].cdn.BnkZapisy c on a.BRp_BRpID=c.BZp_BRpID "
                    + "left join [%s].cdn.DokDefinicje e on e.DDf_DDfID= c.BZp_DDfID "
                    + "where b.BRa_Nieaktywny = 0 "
                    + "group by a.BRp_ImportRowId, a.BRp_NumerPelny, a.BRp_NumerNr, d.DDf_Symbol,"
                    + " a.BRp_DataDok, a.BRp_DataZam, b.BRa_Symbol, c.BZp_NumerString, c.BZp_DDfID "
                    + "order by BRa_Symbol";

    private final Connection con;
    private final OptimaConnectionParameter connParams;
    private final String companyProgramId;

    public RaportListStatement(Connection con, OptimaConnectionParameter connParams, String companyProgramId) {
	this.con = con;
	this.connParams = connParams;
	this.companyProgramId = companyProgramId;
    }

    @Override
    protected List<OptimaRaportDto> callback() throws SQLException, OptimaProviderException {
	// Seven arguments, one for each %s in QUERY.
	String query = String.format(QUERY, companyProgramId, companyProgramId, companyProgramId,
		companyProgramId, companyProgramId, companyProgramId, companyProgramId);

	ps = con.prepareStatement(query);
	LOG.debug("Invoking query for raports KB: {}", query);
	resultSet = ps.executeQuery();
	List<OptimaRaportDto> raports = new LinkedList<>();
	while (resultSet.next()) {
	    OptimaRaportDto nextRaport = getNextRaport();
	    raports.add(nextRaport);
	    LOG.debug("Appending raport: {}", ToStringBuilder.reflectionToString(
		    nextRaport, ToStringStyle.SHORT_PREFIX_STYLE));
	}
	LOG.debug("Amount of fetched raports: {}", raports.size());
	return raports;
    }

    @Override
    protected Logger getLogger() {
	return LOG;
    }

    /**
     * Columns are read by position, matching the select list order.
     */
    private OptimaRaportDto getNextRaport() throws SQLException {
	OptimaRaportDto raport = new OptimaRaportDto();
	raport.setImportRowId(resultSet.getString(1));
	raport.setFullNumber(resultSet.getString(2));
	// getLong returns 0 for SQL NULL.
	raport.setRaportNumber(resultSet.getLong(3));
	raport.setRaportSymbol(resultSet.getString(4));
	raport.setOpeningDate(resultSet.getDate(5));
	raport.setClosingDate(resultSet.getDate(6));
	raport.setRegisterSymbol(resultSet.getString(7));
	// Null when the raport has no records.
	raport.setTransactionNumberString(resultSet.getString(8));
	// The MaxNumerNr column. It reads as 0 when the subquery finds no number.
	raport.setNextTransactionNumber(resultSet.getLong(9));
	return raport;
    }

}

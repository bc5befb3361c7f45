package com.cybevo.saldeo.sync.provider.optima.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.commons.domain.register.Register;
import com.cybevo.saldeo.sync.provider.optima.exception.OptimaProviderException;
import com.cybevo.saldeo.sync.provider.optima.model.OptimaRegisterParameters;
import com.cybevo.saldeo.sync.provider.optima.util.OptimaStatementSynchronizedQueryCallback;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement that fetches register definitions.
 *
 */
public class RegisterListStatement extends OptimaStatementSynchronizedQueryCallback<ProviderParametersWithRegisters> {

    /**
     * The first %s is a row-limit prefix, the second the company database name. Only Gru_Typ 1 and
     * 2 are read, matching RegisterType, so the suffix lookup always finds an entry. Sorting by
     * name, type, then id gives a stable hash. It also puts rows with the same name next to each
     * other.
     */
    private final static String BASE_QUERY =
            "select %s Gru_Nazwa, Gru_Typ, Gru_GruID from [%s].CDN.grupy "
                    + "where (Gru_Flaga is null or Gru_Flaga = 0) and (Gru_Typ = 1 or Gru_Typ = 2) "
                    + "order by Gru_Nazwa, Gru_Typ, Gru_GruID desc;";

    /**
     * Maps Gru_Typ to its register type. It is filled once in the static block from every enum
     * value.
     */
    private static final Map<Integer, RegisterType> REGISTER_TYPE_BY_GRU_TYPE =
            new HashMap<Integer, RegisterListStatement.RegisterType>();

    static {
	for (RegisterType registerType : RegisterType.values()) {
	    REGISTER_TYPE_BY_GRU_TYPE.put(registerType.gruType, registerType);
	}
    }

    private final static Logger LOG = LoggerFactory.getLogger(RegisterListStatement.class);

    private final Connection con;

    private ProviderParameters parameters;

    private String companyProgramId;

    public RegisterListStatement(Connection con, String companyProgramId, ProviderParameters parameters) {
	this.con = con;
	this.companyProgramId = companyProgramId;
	this.parameters = parameters;
    }

    @Override
    protected ProviderParametersWithRegisters callback() throws SQLException, OptimaProviderException {

	ProviderParametersWithRegisters results = new ProviderParametersWithRegisters();

	// Keyed by register program id. The first register of each name is also kept by that name, so
	// that it gains the type suffix too when a later row shares the name.
	Map<String, RegisterInner> registers = new HashMap<String, RegisterInner>();
	Map<String, RegisterInner> registersByName = new HashMap<String, RegisterInner>();

	StringBuilder resultStringBuilder = new StringBuilder();

	StringBuilder sbq = new StringBuilder(String.format(BASE_QUERY, "", companyProgramId));

	String query = sbq.toString();

	logParameters(companyProgramId, "PARAMATERS ON START", parameters);
	LOG.debug(companyProgramId + "; Execute query: " + query);
	ps = con.prepareStatement(query);
	resultSet = ps.executeQuery();

	while (resultSet.next()) {

	    RegisterInner register = new RegisterInner();

	    String registerName = resultSet.getString(1);
	    // getInt gives 0 for NULL, but the query only returns types 1 and 2.
	    Integer type = resultSet.getInt(2);
	    String registerProgramId = resultSet.getString(3);

	    register.setName(registerName);
	    register.type = type;
	    register.setRegisterProgramId(registerProgramId);

	    // This local shadows the field only inside the loop. updateParameters below receives the
	    // field.
	    OptimaRegisterParameters parameters = new OptimaRegisterParameters();
	    parameters.addRegisterProgramName(registerName);

	    register.setProgramParameters(parameters);

	    // Example: rows ("VAT", 1) then ("VAT", 2). The first is stored as "VAT". When the second
	    // arrives, the first is renamed "VAT (Z)" and the second becomes "VAT (S)". A third "VAT"
	    // row gets its suffix as well. Two rows with the same name and type get the same suffixed
	    // name, and both are kept.
	    RegisterInner registerPrevious = registersByName.putIfAbsent(registerName, register);
	    if (registerPrevious != null) {
		// The first register gets its suffix once, when the second row of its name arrives.
		if (StringUtils.equals(registerName, registerPrevious.getName())) {
		    registerPrevious.updateName();
		}

		register.updateName();
	    }

	    // update md5 count
	    resultStringBuilder.append(registerName);
	    // The hash uses the raw name and type, not the suffixed name, so renaming does not affect
	    // it.
	    resultStringBuilder.append(type);
	    resultStringBuilder.append(registerProgramId);

	    registers.put(registerProgramId, register);
	}

	LOG.debug(companyProgramId + "; Registers found size " + registers.size());
	String hashtext = countHash(resultStringBuilder);
	// HashMap values come in no fixed order. The hash was already taken in query order.
	results.setRegisters(new ArrayList<Register>(registers.values()));

	// A true result is logged as an unchanged hash. The registers are then dropped, so callers get
	// none when nothing changed.
	if (updateParameters(results, null, null, hashtext, parameters)) {
	    LOG.debug(
		    "There were " + results.getRegisters().size()
			    + " registers and md5 are the same. Registers are cleared.");
	    results.setRegisters(Collections.<Register>emptyList());
	}
	logParameters(companyProgramId, "PARAMETERS ON END", results);
	return results;
    }

    @Override
    protected Logger getLogger() {
	return LOG;
    }

    private class RegisterInner extends Register {
	private Integer type;

	public void updateName() {
	    // The lookup returns null for any type other than 1 or 2. The query filter keeps such rows
	    // out.
	    setName(getName() + REGISTER_TYPE_BY_GRU_TYPE.get(type).suffix);
	}
    }

    /**
     * The gruType values must match the Gru_Typ filter in BASE_QUERY.
     */
    private enum RegisterType {

	PURCHASE_REGISTER(1, " (Z)"),
	SALES_REGISTER(2, " (S)");

	private Integer gruType;
	private String suffix;

	RegisterType(Integer type, String suffix) {
	    this.gruType = type;
	    this.suffix = suffix;
	}
    }

    @Override
    protected String getQueryToCheckConnection() {
        // Same filter and order as the full fetch, limited to one row, used only to check the
        // connection.
        return String.format(BASE_QUERY, "TOP 1", companyProgramId);
    }

}

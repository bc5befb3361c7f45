/*
 * Loads the company's registers from the CDN.Nazwy table (rows whose Naz_GIDTyp is 576), ordered
 * by name, and maps each one to a Register. callback returns an empty result without querying when
 * the company program id is blank. Otherwise it formats the id into the query and reads every row.
 * The display name joins the trimmed name and the description, while a nested HashMap-based
 * ProgramParameters keeps only the bare name under one key. Rows where both name and description
 * are blank are logged and left out.
 */
package com.cybevo.saldeo.sync.provider.xl.statement;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;
import com.cybevo.saldeo.sync.provider.commons.domain.register.ProviderParametersWithRegisters;
import com.cybevo.saldeo.sync.provider.commons.domain.register.Register;
import com.cybevo.saldeo.sync.provider.xl.callback.XlStatementCallback;
import com.cybevo.saldeo.sync.provider.xl.exception.XlProviderException;
import com.cybevo.saldeo.sync.provider.xl.model.StatementContext;
import com.cybevo.saldeo.sync.provider.xl.model.XlConnectionParameter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement to fetch registers for specified program id of company.
 *
 */
public class RegisterListStatement extends XlStatementCallback<ProviderParametersWithRegisters> {

    private static final Logger LOG = LoggerFactory.getLogger(RegisterListStatement.class);
    private static final String PROGRAM_PARAMETER_REGISTER_PROGRAM_NAME_TAG = "REGISTER_PROGRAM_NAME";
    /**
     * The %s is replaced by the company program id, which selects the database holding the CDN
     * schema.
     */
    private static final String QUERY = "SELECT Naz_GIDLp, Naz_Nazwa, Naz_Opis FROM [%s].CDN.Nazwy WHERE Naz_GIDTyp=576 ORDER BY Naz_Nazwa";

    final Connection connection;
    final XlConnectionParameter connectionParameter;
    final String companyProgramId;

    public RegisterListStatement(Connection connection, XlConnectionParameter connectionParameter,
            String companyProgramId) {
        this.connection = connection;
        this.connectionParameter = connectionParameter;
        this.companyProgramId = companyProgramId;
    }

    @Override
    protected ProviderParametersWithRegisters callback(StatementContext ctx) throws SQLException,
            XlProviderException {
        ProviderParametersWithRegisters registersDto = new ProviderParametersWithRegisters();

        // A blank id would produce an invalid database name in the query, so the empty DTO is
        // returned with no register list set.
        if (StringUtils.isBlank(companyProgramId)) {
            LOG.debug("CompanyProgramId is empty ({})", String.valueOf(companyProgramId));

            return registersDto;
        }

        List<Register> registers = new LinkedList<Register>();
        String query = String.format(QUERY, companyProgramId);
        ctx.setPreparedStatement(connection.prepareStatement(query));
        ctx.setResultSet(ctx.getPreparedStatement().executeQuery());
        ResultSet rs = ctx.getResultSet();

        while (rs.next()) {
            Register register = new Register();
            // A null name becomes an empty string, so the length checks below treat it as missing.
            String name = StringUtils.trimToEmpty(rs.getString(2));
            StringBuilder registerName = new StringBuilder(name);
            String desc = rs.getString(3);

            // Combines the parts as follows: name "ABC" with description "Sales" gives "ABC -
            // Sales", a blank name gives just "Sales", and a blank description gives just "ABC".
            // The description is appended untrimmed.
            if (StringUtils.isNotBlank(desc)) {
                if (registerName.length() > 0) {
                    registerName.append(" - ");
                }
                registerName.append(desc);
            }

            register.setRegisterProgramId(String.valueOf(rs.getInt(1)));
            register.setName(registerName.toString());
            // The program parameter carries only the trimmed name, without the description, under
            // the REGISTER_PROGRAM_NAME key.
            register.setProgramParameters(new XlRegisterProgramParameters(PROGRAM_PARAMETER_REGISTER_PROGRAM_NAME_TAG, name));

            // A register whose combined name is empty is dropped here, even though its id was
            // already read.
            if (registerName.length() > 0) {
                registers.add(register);
            } else {
                LOG.debug("Register with id={} has empty name and description", register.getRegisterProgramId());
            }
        }

        registersDto.setRegisters(registers);
        LOG.debug("Amount of fetched register for company id ({}) = {}", companyProgramId, registers.size());

        return registersDto;
    }

    /**
     * Program parameters for data register. Contains name of this register.
     */
    private static class XlRegisterProgramParameters extends HashMap<String, String> implements ProgramParameters {

        /**
         * Fixed so that serialized instances stay compatible while the class's fields are
         * unchanged.
         */
        private static final long serialVersionUID = -3891934869277535136L;

        /**
         * Each instance holds exactly one entry, which is put when the object is constructed.
         */
        public XlRegisterProgramParameters(String key, String value) {
            put(key, value);
        }
    }
}

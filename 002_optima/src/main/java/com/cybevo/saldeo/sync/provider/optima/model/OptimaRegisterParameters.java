package com.cybevo.saldeo.sync.provider.optima.model;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;

import java.util.HashMap;

/**
 * Program parameters of a VAT register: the register's own name in the ERP, without the type
 * suffix a register may get when two share a name.
 */
public class OptimaRegisterParameters extends HashMap<String, String> implements ProgramParameters {

    private static final long serialVersionUID = -6510958227164384035L;

    private static final String REGISTER_PROGRAM_NAME = "REGISTER_PROGRAM_NAME";

    public void addRegisterProgramName(String registerProgramName) {
        put(REGISTER_PROGRAM_NAME, registerProgramName);
    }
}

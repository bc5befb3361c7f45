/*
 * Holds a register of the source program: its program id and name, both readable and writable, and
 * program parameters, which can only be set. The provider test reads them as registerProgramId,
 * name and programParameters.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.register;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProgramParameters;

/**
 * A register of the source program.
 */
public class Register {

	private String registerProgramId;

	private String name;

	private ProgramParameters programParameters;

	public String getRegisterProgramId() {
		return registerProgramId;
	}

	public void setRegisterProgramId(String registerProgramId) {
		this.registerProgramId = registerProgramId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProgramParameters(ProgramParameters programParameters) {
		this.programParameters = programParameters;
	}
}

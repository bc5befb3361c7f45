/*
 * Pairs the registers read in one call with the inherited parameters of the next call. The setter
 * keeps the given list without copying it.
 */
package com.cybevo.saldeo.sync.provider.commons.domain.register;

import com.cybevo.saldeo.sync.provider.commons.domain.common.ProviderParameters;
import java.util.List;

/**
 * Registers with the parameters of the next call.
 */
public class ProviderParametersWithRegisters extends ProviderParameters {

	private List<Register> registers;

	public List<Register> getRegisters() {
		return registers;
	}

	public void setRegisters(List<Register> registers) {
		this.registers = registers;
	}
}

package com.cybevo.saldeo.sync.provider.commons.domain.common;

/**
 * Marks the program-specific parameters of an element, such as a category or a register.
 */
public interface ProgramParameters {
}

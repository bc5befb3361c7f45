package com.cybevo.saldeo.sync.provider.optima.model;

import static com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes.CUSTOMER;
import static com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes.SUPPLIER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class OptimaModelRulesTest {

    @Test
    void parsesContractorTypes() {
        assertEquals(List.of(), OptimaContractorTypes.getContractorTypes(null));
        assertEquals(List.of(), OptimaContractorTypes.getContractorTypes("  "));
        assertEquals(List.of(SUPPLIER, CUSTOMER), OptimaContractorTypes.getContractorTypes(" supplier,, FOO ,CUSTOMER,SUPPLIER"));
    }
}

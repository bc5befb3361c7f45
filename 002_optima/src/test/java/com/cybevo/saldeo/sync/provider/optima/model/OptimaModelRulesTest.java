package com.cybevo.saldeo.sync.provider.optima.model;

import static com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes.CUSTOMER;
import static com.cybevo.saldeo.sync.provider.optima.model.OptimaContractorTypes.SUPPLIER;
import static com.cybevo.saldeo.sync.provider.optima.model.OptimaDatabaseVersion.OPTIMA;
import static com.cybevo.saldeo.sync.provider.optima.model.OptimaDatabaseVersion.OPTIMA_2016;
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

    /** Same rule as ProfileToDatabaseVersionQuery: the highest version not above the text's digits. */
    private static OptimaDatabaseVersion choose(String versionText) {
        int number = Integer.parseInt(versionText.replaceAll("\\D", ""));
        OptimaDatabaseVersion chosen = OPTIMA;
        for (OptimaDatabaseVersion version : OptimaDatabaseVersion.values()) {
            if (number >= version.getVersion() && version.getVersion() >= chosen.getVersion()) {
                chosen = version;
            }
        }
        return chosen;
    }

    @Test
    void choosesDatabaseVersion() {
        assertEquals(OPTIMA, OptimaDatabaseVersion.getDefault());
        assertEquals(OPTIMA, choose("17.0.1"));
        assertEquals(OPTIMA, choose("2015.7.1"));
        assertEquals(OPTIMA_2016, choose("2016.0.1"));
        assertEquals(OPTIMA_2016, choose("2017.1.3"));
    }
}

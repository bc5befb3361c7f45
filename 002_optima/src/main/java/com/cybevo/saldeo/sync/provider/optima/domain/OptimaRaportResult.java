/*
 * Aggregates four lists read for one company: reports, document definitions, bank registers, and
 * report/register order numbers. OptimaBankCashReportsFetcher serializes the whole object to JSON
 * with Jackson. toString reports only the list sizes, or NULL for a list never set, rather than
 * the contents, so logging it stays short.
 */
package com.cybevo.saldeo.sync.provider.optima.domain;

import java.util.Collection;
import java.util.List;

public class OptimaRaportResult {

    /**
     * The fetcher uses this as the map key under which the serialized JSON of this class is
     * stored.
     */
    public static final String NAME = "OptimaRaportResult";

    /**
     * Filled from RaportListQuery and holds the report rows; toString labels it "raports".
     */
    private List<OptimaRaportDto> settlements;

    private List<OptimaDocumentDefinitionDto> documentDefinitions;

    private List<OptimaBankRegisterDto> bankRegisters;

    private List<OptimaRaportRegisterOrderNumberDto> raportRegisterNumbers;

    public List<OptimaRaportDto> getSettlements() {
        return settlements;
    }

    public void setSettlements(List<OptimaRaportDto> settlements) {
        this.settlements = settlements;
    }

    public List<OptimaDocumentDefinitionDto> getDocumentDefinitions() {
        return documentDefinitions;
    }

    public void setDocumentDefinitions(List<OptimaDocumentDefinitionDto> documentDefinitions) {
        this.documentDefinitions = documentDefinitions;
    }

    public List<OptimaBankRegisterDto> getBankRegisters() {
        return bankRegisters;
    }

    public void setBankRegisters(List<OptimaBankRegisterDto> bankRegisters) {
        this.bankRegisters = bankRegisters;
    }

    public List<OptimaRaportRegisterOrderNumberDto> getRaportRegisterNumbers() {
        return raportRegisterNumbers;
    }

    public void setRaportRegisterNumbers(List<OptimaRaportRegisterOrderNumberDto> raportRegisterNumbers) {
        this.raportRegisterNumbers = raportRegisterNumbers;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("OptimaRaportResult [");

        // For example, settlements with 3 elements and documentDefinitions unset yield
        // "OptimaRaportResult [raports=3, documentDefinitions=NULL, ...]".
        str.append("raports=").append(size(settlements));
        str.append(", documentDefinitions=").append(size(documentDefinitions));
        str.append(", bankRegisters=").append(size(bankRegisters));
        str.append(", raportRegisterNumbers=").append(size(raportRegisterNumbers));
        str.append("]");

        return str.toString();
    }

    /**
     * Distinguishes an unset list ("NULL") from an empty one ("0"). Being private and not named as
     * a getter, it stays out of the JSON.
     */
    private String size(Collection<?> col) {
        if (col != null) {
            return String.valueOf(col.size());
        }
        return "NULL";
    }

}

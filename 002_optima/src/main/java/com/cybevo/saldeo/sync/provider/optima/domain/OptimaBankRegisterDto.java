/*
 * Plain mutable holder for one bank register's acronym, bank number and symbol, set and read
 * through getter/setter pairs with no validation; OptimaRaportResult carries a list of these.
 */
package com.cybevo.saldeo.sync.provider.optima.domain;

public class OptimaBankRegisterDto {

    private String acronym;
    private String bankNumber;
    private String symbol;

    public String getAcronym() {
        return acronym;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    public String getBankNumber() {
        return bankNumber;
    }

    public void setBankNumber(String bankNumber) {
        this.bankNumber = bankNumber;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

}

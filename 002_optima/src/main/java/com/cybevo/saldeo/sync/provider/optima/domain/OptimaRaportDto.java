/*
 * Mutable holder for one report row: its import row id, full number, numeric number and symbol,
 * opening and closing dates, register acronym and symbol, and transaction numbering. Instances
 * travel in OptimaRaportResult's settlements list. Jackson writes them to JSON through these
 * getters, so renaming a getter renames the JSON property.
 */
package com.cybevo.saldeo.sync.provider.optima.domain;

import java.util.Date;

public class OptimaRaportDto {

    private String importRowId;

    private String fullNumber;

    /**
     * Boxed Long, so an unset report number stays null rather than defaulting to zero.
     */
    private Long raportNumber;
    private String raportSymbol;

    /**
     * The getter returns this same Date instance, so a caller that mutates it also changes this
     * object.
     */
    private Date openingDate;

    private Date closingDate;

    @Deprecated
    private String registerAcronym;

    private String registerSymbol;

    /**
     * Holds the transaction number as text, next to the numeric nextTransactionNumber below.
     */
    private String transactionNumberString;

    /**
     * Boxed Long, so it can be null when no next number was set.
     */
    private Long nextTransactionNumber;

    public String getImportRowId() {
        return importRowId;
    }

    public void setImportRowId(String importRowId) {
        this.importRowId = importRowId;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public Long getRaportNumber() {
        return raportNumber;
    }

    public void setRaportNumber(Long raportNumber) {
        this.raportNumber = raportNumber;
    }

    public String getRaportSymbol() {
        return raportSymbol;
    }

    public void setRaportSymbol(String raportSymbol) {
        this.raportSymbol = raportSymbol;
    }

    public Date getOpeningDate() {
        return openingDate;
    }

    public void setOpeningDate(Date openingDate) {
        this.openingDate = openingDate;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Date closingDate) {
        this.closingDate = closingDate;
    }

    public String getRegisterAcronym() {
        return registerAcronym;
    }

    public void setRegisterAcronym(String registerAcronym) {
        this.registerAcronym = registerAcronym;
    }

    public String getRegisterSymbol() {
        return registerSymbol;
    }

    public void setRegisterSymbol(String registerSymbol) {
        this.registerSymbol = registerSymbol;
    }

    public String getTransactionNumberString() {
        return transactionNumberString;
    }

    public void setTransactionNumberString(String transactionNumberString) {
        this.transactionNumberString = transactionNumberString;
    }

    public Long getNextTransactionNumber() {
        return nextTransactionNumber;
    }

    public void setNextTransactionNumber(Long nextTransactionNumber) {
        this.nextTransactionNumber = nextTransactionNumber;
    }

}

/*
 * Holds one document's values as plain strings, each read and replaced through its own getter and
 * setter, with toString listing them all. Setters store exactly what they are given, null or blank
 * included, with no check or conversion, and the class keeps no rule linking one field to another.
 */
package com.cybevo.saldeo.sync.provider.xl.domain;

/**
 * One XL document (TraNag row) with a SALDEO_ID attribute, every column kept as text.
 */
public class ProgramDocument {

    /**
     * The DocumentType name: FZ, FS or FK.
     */
    private String type;

    /**
     * Kept apart from documentNumber; nothing here relates the two values.
     */
    private String number;

    private String documentNumber;

    private String year;

    private String serial;

    private String month;

    /**
     * Like the other number-like fields here it is text, so comparing two values compares strings:
     * "10" sorts before "9".
     */
    private String gid;

    /**
     * Null until set; nothing in the class requires a value.
     */
    private String saldeoId;

    private String contractorProgramId;

    private String documentDescription;

    public String getType() {
        return type;
    }

    /**
     * Any text is accepted; the class does not limit it to FZ, FS or FK.
     */
    public void setType(final String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(final String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getYear() {
        return year;
    }

    public void setYear(final String year) {
        this.year = year;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(final String serial) {
        this.serial = serial;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(final String month) {
        this.month = month;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(final String gid) {
        this.gid = gid;
    }

    public String getSaldeoId() {
        return saldeoId;
    }

    public void setSaldeoId(final String saldeoId) {
        this.saldeoId = saldeoId;
    }

    public String getContractorProgramId() {
        return contractorProgramId;
    }

    public void setContractorProgramId(final String contractorProgramId) {
        this.contractorProgramId = contractorProgramId;
    }

    public String getDocumentDescription() {
        return documentDescription;
    }

    public void setDocumentDescription(final String documentDescription) {
        this.documentDescription = documentDescription;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, unset ones as null, so each document gives the
        // same shape of text.
        return "ProgramDocument [type=" + type + ", number=" + number + ", documentNumber=" + documentNumber + ", year=" + year
                + ", serial=" + serial + ", month=" + month + ", gid=" + gid + ", saldeoId=" + saldeoId
                + ", contractorProgramId=" + contractorProgramId + ", documentDescription=" + documentDescription + "]";
    }

}

package com.cybevo.saldeo.sync.provider.optima.domain;

/**
 * Document definition row carried inside OptimaRaportResult: its symbol, numbering scheme and
 * direction (DDf_KierunekOrg). Plain getters and setters, so it serialises to JSON.
 */
public class OptimaDocumentDefinitionDto {

    private String symbol;

    private String numbering;

    private Integer direction;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getNumbering() {
        return numbering;
    }

    public void setNumbering(String numbering) {
        this.numbering = numbering;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }
}

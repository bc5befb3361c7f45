/*
 * Mutable holder pairing a report string and a register string with an order number. Instances sit
 * in OptimaRaportResult's raportRegisterNumbers list, so Jackson writes them to JSON through these
 * getters.
 */
package com.cybevo.saldeo.sync.provider.optima.domain;

public class OptimaRaportRegisterOrderNumberDto {

    private String raport;

    private String register;

    private Long orderNumber;

    public String getRaport() {
        return raport;
    }

    public void setRaport(String raport) {
        this.raport = raport;
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public Long getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Long orderNumber) {
        this.orderNumber = orderNumber;
    }

}

/*
 * Immutable holder for one address string, passed between pages on the event bus.
 */
package com.fenrimex.team.runingman.bean;

/**
 * 选择地址页面选定的地址
 */
public class AddressEvent {

    private final String address;

    public AddressEvent(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}

/*
 * Plain province record holding its region code and name.
 */
package com.fenrimex.team.runingman.model;

public class ProvinceModel {

    public String CODE;
    public String NAME;

    public ProvinceModel(String CODE, String NAME) {
        this.CODE = CODE;
        this.NAME = NAME;
    }
}

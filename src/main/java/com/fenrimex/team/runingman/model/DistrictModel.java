/*
 * Plain district record holding its region code and name.
 */
package com.fenrimex.team.runingman.model;

public class DistrictModel {

    public String CODE;
    public String NAME;

    public DistrictModel(String CODE, String NAME) {
        this.CODE = CODE;
        this.NAME = NAME;
    }
}

/*
 * Plain city record holding its region code and name.
 */
package com.fenrimex.team.runingman.model;

public class CityModel {

    public String CODE;
    public String NAME;

    public CityModel(String CODE, String NAME) {
        this.CODE = CODE;
        this.NAME = NAME;
    }
}

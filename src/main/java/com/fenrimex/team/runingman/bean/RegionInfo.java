/*
 * Region picker entry whose picker label is simply its name.
 */
package com.fenrimex.team.runingman.bean;

/**
 * 省市区选择器中的一项
 */
public class RegionInfo {

    private String name;

    public String getPickerViewText() {
        return name;
    }
}

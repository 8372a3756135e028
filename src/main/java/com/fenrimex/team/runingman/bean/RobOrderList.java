/*
 * Wraps the rob list response and exposes only its data array of orders.
 */
package com.fenrimex.team.runingman.bean;

import java.util.List;

/**
 * api/robList 的返回
 */
public class RobOrderList {

    private List<OrderDataBean> data;

    public List<OrderDataBean> getData() {
        return data;
    }
}

/*
 * Event carrying the order type the rob list should be filtered by.
 */
package com.fenrimex.team.runingman.bean;

/**
 * 切换抢单列表的订单类型（0 为全部）
 */
public class SetType {

    public final int type;

    public SetType(int type) {
        this.type = type;
    }
}

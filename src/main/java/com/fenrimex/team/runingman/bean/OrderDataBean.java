/*
 * Read-only order row filled from JSON into its private fields. order_type indexes the adapter's
 * order_types labels, and order_id serves both as the row id and as the rob request parameter.
 */
package com.fenrimex.team.runingman.bean;

/**
 * 抢单列表中的一条订单
 */
public class OrderDataBean {

    private int order_id;
    private int order_type;
    private String pickup_address;
    private String shipping_address;
    /**
     * Kept as the server's text, for example 12.00, and displayed with 元 appended.
     */
    private String service_amount;

    public int getOrder_id() {
        return order_id;
    }

    public int getOrder_type() {
        return order_type;
    }

    public String getPickup_address() {
        return pickup_address;
    }

    public String getShipping_address() {
        return shipping_address;
    }

    public String getService_amount() {
        return service_amount;
    }
}

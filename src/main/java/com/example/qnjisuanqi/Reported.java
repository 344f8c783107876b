package com.example.qnjisuanqi;

/**
 * Body of order/reported: the id of the order to mark as reported.
 */
public class Reported {
    private String orderId;

    public Reported(String orderId) {
        this.orderId = orderId;
    }
}

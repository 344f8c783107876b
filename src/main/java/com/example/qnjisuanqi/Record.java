/*
 * Holds a single hand-cards string through a plain getter and setter, with no validation.
 */
package com.example.qnjisuanqi;

/**
 * @ Description: 记录文件
 */
public class Record {

    private String handCards;

    public String getHandCards() {
        return handCards;
    }

    public void setHandCards(String handCards) {
        this.handCards = handCards;
    }

}

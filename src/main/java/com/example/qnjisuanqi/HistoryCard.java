package com.example.qnjisuanqi;

/**
 * One play in a calculation result's history: the player and the cards as text.
 */
public class HistoryCard {
    private int player;
    private String cards;

    public int getPlayer() {
        return player;
    }

    public String getCards() {
        return cards;
    }
}

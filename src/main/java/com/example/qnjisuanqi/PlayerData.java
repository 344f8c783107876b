package com.example.qnjisuanqi;

import java.util.List;

/**
 * One player's played card groups in a calculation result.
 */
public class PlayerData {
    private int playerNum;
    private List<CardGroup> cards;

    public int getPlayerNum() {
        return playerNum;
    }

    public List<CardGroup> getCards() {
        return cards;
    }
}

/*
 * Mutable holder of a score, a bid and a double flag; score and bid are strings, nothing is
 * validated, and unset fields read as null and false.
 */
package com.example.qnjisuanqi;

public class GameRecordData {
    private String score;
    private String bid;
    private boolean shouldDouble;

    public String getScore() {
        return score;
    }

    public String getBid() {
        return bid;
    }

    public boolean isShouldDouble() {
        return shouldDouble;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public void setShouldDouble(boolean shouldDouble) {
        this.shouldDouble = shouldDouble;
    }
}

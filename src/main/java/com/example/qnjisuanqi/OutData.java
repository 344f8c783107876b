/*
 * Holds a player's pid string together with a player number; both are set in the constructor and
 * can be changed afterwards through the setters.
 */
package com.example.qnjisuanqi;

public class OutData {
    private String pid;
    private int playerNum;
    public OutData(String pid , int playerNum){
        this.pid = pid;
        this.playerNum = playerNum;
    }
    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getPlayerNum() {
        return playerNum;
    }

    public void setPlayerNum(int playerNum) {
        this.playerNum = playerNum;
    }
}

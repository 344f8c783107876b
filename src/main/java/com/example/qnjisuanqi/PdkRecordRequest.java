/*
 * Mutable holder for a record request: a pid, the hand cards as one string, a position code, a
 * game type and a list of step entries. The snake_case field names are kept as they stand.
 * setSteps stores the list reference it is given, without copying it.
 */
package com.example.qnjisuanqi;

import java.util.List;

public class PdkRecordRequest {

    private String pid;
    private String hand_cards;
    private int position_code;
    private String game_type;
    private List<OutPutCard.PlayDatasDTO> steps;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getHand_cards() {
        return hand_cards;
    }

    public void setHand_cards(String hand_cards) {
        this.hand_cards = hand_cards;
    }

    public int getPosition_code() {
        return position_code;
    }

    public void setPosition_code(int position_code) {
        this.position_code = position_code;
    }

    public String getGame_type() {
        return game_type;
    }

    public void setGame_type(String game_type) {
        this.game_type = game_type;
    }

    public List<OutPutCard.PlayDatasDTO> getSteps() {
        return steps;
    }

    public void setSteps(List<OutPutCard.PlayDatasDTO> steps) {
        this.steps = steps;
    }
}

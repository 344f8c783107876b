/*
 * Mutable holder for one Dou Di Zhu game snapshot, grouping card lists, player data, history cards
 * and a nested debug record behind plain getters and setters. No method validates or copies
 * anything: each setter stores the reference it is given, and each getter returns that same
 * reference.
 */
package com.example.qnjisuanqi;

import java.util.List;
import java.util.Map;

public class DouDiZhuGameData {
    private String gameLocalId;

    public String getGameLocalId() {
        return gameLocalId;
    }

    public void setGameLocalId(String gameLocalId) {
        this.gameLocalId = gameLocalId;
    }

    public ConfidenceCards getConfidenceCards() {
        return confidenceCards;
    }

    public void setConfidenceCards(ConfidenceCards confidenceCards) {
        this.confidenceCards = confidenceCards;
    }

    /**
     * These fields are declared after some accessors; Java field order has no effect on behaviour
     * here.
     */
    private ConfidenceCards confidenceCards;
    private List<String> handCards;
    private List<String> totalHands;
    private List<String> curHandCards;
    private List<String> landlordCards;
    private HandChangeCards handChangeCards;
    /**
     * The int and double fields default to 0 when never set, so a 0 cannot be told apart from "not
     * provided".
     */
    private int firstPlayNum;
    private Gametype gametype;
    private List<PlayerData> playerDatas;
    private Map<String,Integer> cardsMap;
    private double handCardYBound;
    private List<HistoryCard> historyCards;
    private int kuangzhuSeatRaw;
    private int myKuangzhuState;
    private int preHandLen;
    /**
     * Declared as Integer, unlike the other counts, so it can be null. Callers unboxing it into an
     * int must check for null first.
     */
    private Integer rangCardCount;
    private DebugMsg debugMsg;

    public List<String> getHandCards() {
        return handCards;
    }

    /**
     * The list is stored by reference, so later changes made by the caller to the same list show
     * through this getter.
     */
    public void setHandCards(List<String> handCards) {
        this.handCards = handCards;
    }

    public List<String> getTotalHands() { return totalHands; }
    public void setTotalHands(List<String> totalHands) { this.totalHands = totalHands; }

    public List<String> getCurHandCards() {
        return curHandCards;
    }

    public void setCurHandCards(List<String> curHandCards) {
        this.curHandCards = curHandCards;
    }

    public List<String> getLandlordCards() {
        return landlordCards;
    }

    public void setLandlordCards(List<String> landlordCards) {
        this.landlordCards = landlordCards;
    }

    public HandChangeCards getHandChangeCards() {
        return handChangeCards;
    }

    public void setHandChangeCards(HandChangeCards handChangeCards) {
        this.handChangeCards = handChangeCards;
    }

    public int getFirstPlayNum() {
        return firstPlayNum;
    }

    public void setFirstPlayNum(int firstPlayNum) {
        this.firstPlayNum = firstPlayNum;
    }

    public Gametype getGametype() {
        return gametype;
    }

    public void setGametype(Gametype gametype) {
        this.gametype = gametype;
    }

    public List<PlayerData> getPlayerDatas() {
        return playerDatas;
    }

    public void setPlayerDatas(List<PlayerData> playerDatas) {
        this.playerDatas = playerDatas;
    }

    /**
     * Map.get on this map returns null for a missing key, and unboxing that into an int throws.
     */
    public Map<String,Integer> getCardsMap() {
        return cardsMap;
    }

    public void setCardsMap(Map<String,Integer> cardsMap) {
        this.cardsMap = cardsMap;
    }

    public double getHandCardYBound() {
        return handCardYBound;
    }

    public void setHandCardYBound(double handCardYBound) {
        this.handCardYBound = handCardYBound;
    }

    public List<HistoryCard> getHistoryCards() {
        return historyCards;
    }

    public void setHistoryCards(List<HistoryCard> historyCards) {
        this.historyCards = historyCards;
    }

    public int getKuangzhuSeatRaw() {
        return kuangzhuSeatRaw;
    }

    public void setKuangzhuSeatRaw(int kuangzhuSeatRaw) {
        this.kuangzhuSeatRaw = kuangzhuSeatRaw;
    }

    public int getMyKuangzhuState() {
        return myKuangzhuState;
    }

    public void setMyKuangzhuState(int myKuangzhuState) {
        this.myKuangzhuState = myKuangzhuState;
    }

    public int getPreHandLen() {
        return preHandLen;
    }

    public void setPreHandLen(int preHandLen) {
        this.preHandLen = preHandLen;
    }

    public Integer getRangCardCount() {
        return rangCardCount;
    }

    public void setRangCardCount(Integer rangCardCount) {
        this.rangCardCount = rangCardCount;
    }

    public DebugMsg getDebugMsg() {
        return debugMsg;
    }

    public void setDebugMsg(DebugMsg debugMsg) {
        this.debugMsg = debugMsg;
    }

    /**
     * 调试消息
     */
    public static class DebugMsg{
        /**
         * handlength is a String while the other two lengths are ints, so numeric use of it needs
         * parsing. The class is static, so it can be built without an outer DouDiZhuGameData.
         */
        private String handlength;
        private int cardboxlength;
        private int clusterslength;

        public String getHandlength() {
            return handlength;
        }

        public void setHandlength(String handlength) {
            this.handlength = handlength;
        }

        public int getCardboxlength() {
            return cardboxlength;
        }

        public void setCardboxlength(int cardboxlength) {
            this.cardboxlength = cardboxlength;
        }

        public int getClusterslength() {
            return clusterslength;
        }

        public void setClusterslength(int clusterslength) {
            this.clusterslength = clusterslength;
        }
    }
}

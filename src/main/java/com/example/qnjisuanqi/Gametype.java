/*
 * Mutable bean of per-game settings: counts, flags, bounds and nested lists and maps, each exposed
 * through a plain getter and setter. No setter validates or copies, and unset fields keep Java
 * defaults (null, 0, 0.0, false). The is/get/set names follow the JavaBean pattern, so renaming
 * one changes the property name that reflection-based tools derive.
 */
package com.example.qnjisuanqi;

import java.util.List;
import java.util.Map;

public class Gametype {
    private String key;
    private String name;
    private int handCardNum;
    private int landlordCardNumber;
    /**
     * An int here, while calculate sends a maxcardcounts value read from the session as a String;
     * the two are separate values.
     */
    private int maxcardcounts;
    private String type;
    private boolean hasLandlordCardAnimate;
    private boolean hasFirstPlayAnimate;
    private boolean hasAI;
    private boolean showHistory;
    /**
     * setRules stores the caller's list reference, so later changes to that list show through
     * getRules, and the reverse.
     */
    private List<String> rules;
    private double topBound;
    private double handCardYBound;
    /**
     * Map values are boxed Integers, so reading a missing key and unboxing it into an int throws
     * NullPointerException.
     */
    private Map<String, Integer> cardsMap;
    private int players;
    /**
     * Each area is an untyped map; callers must cast every value themselves.
     */
    private List<Map<String, Object>> playerArea;
    /**
     * Nested lists with no enforced shape; inner lists may differ in length or be null.
     */
    private List<List<Double>> landlordCardsBound;
    /**
     * Kept as a raw map with Object values, as is twodouCf; nothing here interprets the contents.
     */
    private Map<String, Object> wakuangCf;
    private Map<String, Object> twodouCf;

    public int getMaxcardcounts() {
        return maxcardcounts;
    }

    public void setMaxcardcounts(int maxcardcounts) {
        this.maxcardcounts = maxcardcounts;
    }

    public boolean isShowHistory() {
        return showHistory;
    }

    public void setShowHistory(boolean showHistory) {
        this.showHistory = showHistory;
    }

    public int getPlayers() {
        return players;
    }

    public void setPlayers(int players) {
        this.players = players;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHandCardNum() {
        return handCardNum;
    }

    public void setHandCardNum(int handCardNum) {
        this.handCardNum = handCardNum;
    }

    public int getLandlordCardNumber() {
        return landlordCardNumber;
    }

    public void setLandlordCardNumber(int landlordCardNumber) {
        this.landlordCardNumber = landlordCardNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isHasLandlordCardAnimate() {
        return hasLandlordCardAnimate;
    }

    public void setHasLandlordCardAnimate(boolean hasLandlordCardAnimate) {
        this.hasLandlordCardAnimate = hasLandlordCardAnimate;
    }

    public boolean isHasFirstPlayAnimate() {
        return hasFirstPlayAnimate;
    }

    public void setHasFirstPlayAnimate(boolean hasFirstPlayAnimate) {
        this.hasFirstPlayAnimate = hasFirstPlayAnimate;
    }

    public boolean isHasAI() {
        return hasAI;
    }

    public void setHasAI(boolean hasAI) {
        this.hasAI = hasAI;
    }

    public List<String> getRules() {
        return rules;
    }

    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    public double getTopBound() {
        return topBound;
    }

    public void setTopBound(double topBound) {
        this.topBound = topBound;
    }

    public Map<String, Integer> getCardsMap() {
        return cardsMap;
    }

    /**
     * Stores the reference as given; a null argument makes getCardsMap return null.
     */
    public void setCardsMap(Map<String, Integer> cardsMap) {
        this.cardsMap = cardsMap;
    }


    public List<Map<String, Object>> getPlayerArea() {
        return playerArea;
    }

    public void setPlayerArea(List<Map<String, Object>> playerArea) {
        this.playerArea = playerArea;
    }

    public List<List<Double>> getLandlordCardsBound() {
        return landlordCardsBound;
    }

    public void setLandlordCardsBound(List<List<Double>> landlordCardsBound) {
        this.landlordCardsBound = landlordCardsBound;
    }

    public Map<String, Object> getWakuangCf() {
        return wakuangCf;
    }

    public void setWakuangCf(Map<String, Object> wakuangCf) {
        this.wakuangCf = wakuangCf;
    }

    public Map<String, Object> getTwodouCf() {
        return twodouCf;
    }

    public void setTwodouCf(Map<String, Object> twodouCf) {
        this.twodouCf = twodouCf;
    }

    public double getHandCardYBound() {
        return handCardYBound;
    }

    /**
     * Plain double with no range check; any value, including NaN, is kept.
     */
    public void setHandCardYBound(double handCardYBound) {
        this.handCardYBound = handCardYBound;
    }


}

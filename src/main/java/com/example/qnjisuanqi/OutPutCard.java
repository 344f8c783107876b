package com.example.qnjisuanqi;

/**
 * Body of game/recordnew; PlayDatasDTO is one step of it, also sent by pdk/record.
 */
public class OutPutCard {
    public static class PlayDatasDTO {
    }
}

package com.example.qnjisuanqi;

/**
 * Reply type of game/recordnew and pdk/record; the app reads none of its fields.
 */
public class Response {
}

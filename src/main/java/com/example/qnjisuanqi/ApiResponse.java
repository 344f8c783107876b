package com.example.qnjisuanqi;

/**
 * Reply type of game/getbid; the app reads none of its fields.
 */
public class ApiResponse<T> {
}

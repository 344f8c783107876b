package com.example.qnjisuanqi;

/**
 * The calculation result's handChangeCards object; the app reads none of its fields.
 */
public class HandChangeCards {
}

package com.example.qnjisuanqi;

/**
 * The calculation result's confidenceCards object; the app reads none of its fields.
 */
public class ConfidenceCards {
}

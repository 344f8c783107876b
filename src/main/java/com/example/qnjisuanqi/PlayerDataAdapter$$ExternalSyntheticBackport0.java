package com.example.qnjisuanqi;

/**
 * Final class with no members, so it declares nothing to call.
 */
public final class PlayerDataAdapter$$ExternalSyntheticBackport0 {
}

/*
 * Holds three process-wide flags that gate ad loading; each is volatile, so a write on one thread
 * is seen by reads on any other.
 */
package com.hncj.android.ad.core

/**
 * The gates every AdLoaders call passes. The host calls [init] once at start; [setVip] is how its own membership
 * check reports a paying user. Default: not initialised, not VIP, normal mode.
 */
object AdConfig {
    @Volatile
    private var sdkInit = false
    @Volatile
    private var vip = false
    @Volatile
    private var black = false

    /** Marks the SDK initialised; in black mode the library shows its own local ads instead of the network's. */
    fun init(black: Boolean = false) {
        // Black is written before sdkInit, so any thread that reads sdkInit as true also sees the
        // black value from this call; calling init() again with no argument turns black mode off.
        this.black = black
        sdkInit = true
    }

    fun setVip(vip: Boolean) {
        this.vip = vip
    }

    fun isSdkInit(): Boolean = sdkInit

    fun isVip(): Boolean = vip

    fun isBlack(): Boolean = black

    fun isNormalMode(): Boolean = !black
}

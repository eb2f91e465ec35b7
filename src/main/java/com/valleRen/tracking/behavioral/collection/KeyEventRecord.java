package com.valleRen.tracking.behavioral.collection;

/**
 * A key press as the collector saw it.
 *
 * @param keyCode                jnativehook virtual key code (NativeKeyEvent.VC_*)
 * @param timestampMs            wall-clock time of the press
 * @param intervalFromPreviousMs time since the previous key press (0 for the first key)
 */
public record KeyEventRecord(int keyCode, long timestampMs, long intervalFromPreviousMs) {
}

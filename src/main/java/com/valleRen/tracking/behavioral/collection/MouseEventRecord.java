package com.valleRen.tracking.behavioral.collection;

/**
 * A mouse click (button press) as the collector saw it.
 *
 * @param timestampMs          wall-clock time of the press
 * @param movesSinceLastClick  mouse move events between the previous click and this one
 * @param timeSinceLastClickMs time since the previous click (0 for the first click)
 */
public record MouseEventRecord(long timestampMs, int x, int y, int movesSinceLastClick, long timeSinceLastClickMs) {
}

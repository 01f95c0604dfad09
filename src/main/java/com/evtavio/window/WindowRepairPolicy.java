/*
 * Decides from plain values whether the window controller should resynchronize the AIR surface; it
 * keeps no state and uses no Android types.
 */
package com.evtavio.window;

public final class WindowRepairPolicy {
    public static boolean shouldRepair(
            boolean active,
            Boolean imeVisible,
            boolean fullyVisible,
            int actualWidth,
            int actualHeight,
            int surfaceWidth,
            int surfaceHeight,
            int cachedHeight,
            int skipHeight,
            boolean originChanged) {
        // Acts only when the keyboard is known hidden, the view is fully visible and its buffer
        // matches its size, and then only if the cached height differs, a skip remains, or the
        // origin moved.
        return active
                && Boolean.FALSE.equals(imeVisible)
                && fullyVisible
                && actualWidth > 0
                && actualHeight > 0
                && cachedHeight > 0
                && surfaceWidth == actualWidth
                && surfaceHeight == actualHeight
                && (cachedHeight != actualHeight
                || skipHeight != 0
                || originChanged);
    }
}

package org.solrevo.android;

final class QuestSpatialRadarGeometry {

    static final int WIDTH = 128;
    static final int HEIGHT = 128;
    static final int BYTES_PER_PIXEL = 4;

    private QuestSpatialRadarGeometry() {
    }

    /**
     * Converts an observed point inside the visible world bounds to a clamped texel coordinate.
     * The two output ints are x, y. World/view inputs must satisfy right > left and bottom > top.
     */
    static boolean mapBoundsToFrame(float visibleLeft, float visibleTop, float visibleRight,
                                    float visibleBottom, float clientX, float clientY,
                                    int[] output) {
        // Both ranges are half-open, so a point exactly on the right or bottom edge is rejected
        // rather than mapped to the last texel.
        if (output == null || output.length < 2 || !finite(visibleLeft) || !finite(visibleTop)
                || !finite(visibleRight) || !finite(visibleBottom)
                || !finite(clientX) || !finite(clientY) || visibleRight <= visibleLeft
                || visibleBottom <= visibleTop || clientX < visibleLeft || clientX >= visibleRight
                || clientY < visibleTop || clientY >= visibleBottom) {
            return false;
        }
        // Scaling before dividing keeps sub-texel precision. The clamp catches float rounding that
        // could reach WIDTH. Example: left 0, right 200, x 199.9 gives 127.9, truncated to 127.
        output[0] = clamp((int) ((clientX - visibleLeft) * WIDTH / (visibleRight - visibleLeft)), 0, WIDTH - 1);
        output[1] = clamp((int) ((clientY - visibleTop) * HEIGHT / (visibleBottom - visibleTop)), 0, HEIGHT - 1);
        return true;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}

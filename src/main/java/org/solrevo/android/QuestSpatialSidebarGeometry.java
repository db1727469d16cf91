/*
 * Converts view coordinates into pixel coordinates of a fixed 160x242 sidebar frame. mapToFrame
 * and clampToFrame assume the frame is drawn at a uniform scale and centered in the view. The
 * Bounds variants take the drawn rectangle directly and scale each axis independently. The map
 * methods return false for points outside the drawn area, while the clamp methods write a
 * coordinate pinned to the frame's edges.
 */
package org.solrevo.android;

final class QuestSpatialSidebarGeometry {

    static final int WIDTH = 160;
    static final int HEIGHT = 242;
    /**
     * Minimum bytes per pixel row: 160 pixels * 4 bytes = 640.
     */
    static final int MIN_STRIDE = WIDTH * 4;
    static final int BYTES_PER_PIXEL = 4;

    private QuestSpatialSidebarGeometry() {}

    static boolean mapToFrame(
            float viewWidth,
            float viewHeight,
            float inputX,
            float inputY,
            int[] output) {
        if (output == null || output.length < 2
                || viewWidth <= 0f || viewHeight <= 0f
                || Float.isNaN(viewWidth) || Float.isNaN(viewHeight)
                || Float.isInfinite(viewWidth) || Float.isInfinite(viewHeight)
                || Float.isNaN(inputX) || Float.isNaN(inputY)
                || Float.isInfinite(inputX) || Float.isInfinite(inputY)) {
            return false;
        }
        // For a 320x242 view, the scale is min(2, 1) = 1, so the frame is drawn 160x242 starting
        // at left 80. An input x of 100 maps to frame x 20, and x 50 lies in the side margin, so
        // the method returns false.
        float scale = Math.min(viewWidth / WIDTH, viewHeight / HEIGHT);
        if (scale <= 0f || Float.isNaN(scale) || Float.isInfinite(scale)) return false;
        float drawnWidth = scale * WIDTH;
        float drawnHeight = scale * HEIGHT;
        float left = (viewWidth - drawnWidth) * 0.5f;
        float top = (viewHeight - drawnHeight) * 0.5f;
        if (inputX < left || inputX >= left + drawnWidth
                || inputY < top || inputY >= top + drawnHeight) {
            return false;
        }
        return mapBoundsToFrame(left, top, left + drawnWidth, top + drawnHeight, inputX, inputY, output);
    }

    static void clampToFrame(
            float viewWidth,
            float viewHeight,
            float inputX,
            float inputY,
            int[] output) {
        if (output == null || output.length < 2) return;
        // Inputs are not checked here. A NaN input casts to 0 in Java, and a point in a margin is
        // pinned to the nearest edge, so x -30 becomes 0.
        float scale = Math.min(viewWidth / WIDTH, viewHeight / HEIGHT);
        if (scale <= 0f || Float.isNaN(scale) || Float.isInfinite(scale)) {
            output[0] = 0;
            output[1] = 0;
            return;
        }
        float drawnWidth = WIDTH * scale;
        float drawnHeight = HEIGHT * scale;
        float left = (viewWidth - drawnWidth) * 0.5f;
        float top = (viewHeight - drawnHeight) * 0.5f;
        output[0] = clamp((int) ((inputX - left) / scale), 0, WIDTH - 1);
        output[1] = clamp((int) ((inputY - top) / scale), 0, HEIGHT - 1);
    }

    static boolean mapBoundsToFrame(
            float left,
            float top,
            float right,
            float bottom,
            float inputX,
            float inputY,
            int[] output) {
        if (!validBounds(left, top, right, bottom) || output == null
                || output.length < 2 || !finite(inputX) || !finite(inputY)) {
            return false;
        }
        // The bounds are half-open, so an input equal to right or bottom counts as outside.
        if (inputX < left || inputX >= right || inputY < top || inputY >= bottom) {
            return false;
        }
        float xScale = (right - left) / WIDTH;
        float yScale = (bottom - top) / HEIGHT;
        // Truncation plus the clamp keeps each result in range even if float rounding lifts the
        // quotient to WIDTH at the far edge.
        output[0] = clamp((int) ((inputX - left) / xScale), 0, WIDTH - 1);
        output[1] = clamp((int) ((inputY - top) / yScale), 0, HEIGHT - 1);
        return true;
    }

    static void clampBoundsToFrame(
            float left,
            float top,
            float right,
            float bottom,
            float inputX,
            float inputY,
            int[] output) {
        if (output == null || output.length < 2) return;
        if (!validBounds(left, top, right, bottom)) {
            output[0] = 0;
            output[1] = 0;
            return;
        }
        float xScale = (right - left) / WIDTH;
        float yScale = (bottom - top) / HEIGHT;
        output[0] = clamp((int) ((inputX - left) / xScale), 0, WIDTH - 1);
        output[1] = clamp((int) ((inputY - top) / yScale), 0, HEIGHT - 1);
    }

    private static boolean validBounds(float left, float top, float right, float bottom) {
        return finite(left) && finite(top) && finite(right) && finite(bottom)
                && right > left && bottom > top;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}

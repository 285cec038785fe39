package com.zalsaza.toolbox.video;

/** Fits a video into a view. */
public class VideoModeUtils {
    public enum VideoMode {
        /** The whole video shows, centred, with bars on two sides. */
        AspectFit,
        /** The view is covered, centred, with the video cut on two sides. */
        AspectFill,
        /** The video is stretched over the view. */
        ScaleToFill
    }

    /** A rectangle in view pixels: 卵 x, ﴯ y, 滑 width, ﶻ height. */
    public static class uf97a_2 {
        public int 卵;
        public int ﴯ;
        public int 滑;
        public int ﶻ;

        public uf97a_2(int x, int y, int width, int height) {
            卵 = x;
            ﴯ = y;
            滑 = width;
            ﶻ = height;
        }
    }

    /** Where a width x height video goes in a viewWidth x viewHeight view in the given mode. */
    public static uf97a_2 滑(int width, int height, int viewWidth, int viewHeight, VideoMode mode) {
        if (width <= 0 || height <= 0 || mode == VideoMode.ScaleToFill) {
            return new uf97a_2(0, 0, viewWidth, viewHeight);
        }
        float scaleX = (float) viewWidth / width;
        float scaleY = (float) viewHeight / height;
        float scale = mode == VideoMode.AspectFit ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);
        return new uf97a_2((viewWidth - w) / 2, (viewHeight - h) / 2, w, h);
    }
}

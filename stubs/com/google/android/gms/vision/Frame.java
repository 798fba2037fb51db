// Stand-in for Play services vision's Frame (com.google.android.gms.vision): one camera picture
// handed to a Detector, as NV21 image bytes or as a bitmap.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer grayscale;
    private Bitmap bitmap;
    private int width;
    private int height;

    public ByteBuffer getGrayscaleImageData() {
        return grayscale;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /** NV21 data: its first width*height bytes are the luminance plane. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.grayscale = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.width = bitmap.getWidth();
            frame.height = bitmap.getHeight();
            return this;
        }

        public Frame build() {
            if (frame.grayscale == null && frame.bitmap == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return frame;
        }
    }
}

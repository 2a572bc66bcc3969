/* Stand-in for the game (see README): not Mojang's or Fabric's code, only what Galtalio calls. */
package com.mojang.blaze3d.platform;

/** Pixels in memory, one int per pixel. */
public class NativeImage {
    public enum Format { RGBA }

    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(Format format, int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

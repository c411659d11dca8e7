/*
 * Holds a box as its top-left corner plus width and height, all set only by the constructor; the
 * capture screen reads a zero width or height as no box.
 */
package com.jalrilin.gnfocr.models;

/**
 * The box the OCR library found around the meter, in frame pixels.
 */
public class Rectangle {
    private int upperLeftX;
    private int upperLeftY;
    private int width;
    private int height;

    public Rectangle(int upperLeftX, int upperLeftY, int width, int height) {
        this.upperLeftX = upperLeftX;
        this.upperLeftY = upperLeftY;
        this.width = width;
        this.height = height;
    }

    public int getUpperLeftX() {
        return upperLeftX;
    }

    public int getUpperLeftY() {
        return upperLeftY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

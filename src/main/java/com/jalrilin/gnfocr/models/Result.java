/*
 * Read-only snapshot of one OCR outcome, the type passed to OcrLibWrapperDelegate callbacks. It
 * holds frame counts, digit counts, a status code, confidence figures, the recognised text, the
 * best image in raw and Base64 form, and a bounding box. The single constructor sets all fields,
 * and there are no setters.
 */
package com.jalrilin.gnfocr.models;

public class Result {
    private int seenFrames;
    private int processedFrames;
    private int totalDigits;
    private int significantDigits;
    private int status;
    private double generalConfidence;
    private double currentConfidence;
    private double quality;
    private double[] confidences;
    private byte[] bestImage;
    private byte[] bestImageInBase64;
    private String readingValue;
    private Rectangle boundingBox;

    /**
     * Parameter order differs from field order: totalDigits and significantDigits come after
     * confidences and status comes last, so arguments swapped between parameters of the same type
     * still compile.
     */
    public Result(int seenFrames, int processedFrames, double generalConfidence, double currentConfidence, double quality, double[] confidences, int totalDigits, int significantDigits, byte[] bestImage, byte[] bestImageInBase64, Rectangle boundingBox, String readingValue, int status) {
        this.seenFrames = seenFrames;
        this.processedFrames = processedFrames;
        this.totalDigits = totalDigits;
        this.significantDigits = significantDigits;
        this.status = status;
        this.generalConfidence = generalConfidence;
        this.currentConfidence = currentConfidence;
        this.quality = quality;
        this.confidences = confidences;
        this.bestImage = bestImage;
        this.bestImageInBase64 = bestImageInBase64;
        this.readingValue = readingValue;
        this.boundingBox = boundingBox;
    }

    public int getSeenFrames() {
        return seenFrames;
    }

    public int getProcessedFrames() {
        return processedFrames;
    }

    public int getTotalDigits() {
        return totalDigits;
    }

    public int getSignificantDigits() {
        return significantDigits;
    }

    public int getStatus() {
        return status;
    }

    public double getGeneralConfidence() {
        return generalConfidence;
    }

    public double getCurrentConfidence() {
        return currentConfidence;
    }

    public double getQuality() {
        return quality;
    }

    /**
     * Arrays are returned as the same instances passed to the constructor, so a change made by one
     * caller is seen by every other holder of this Result.
     */
    public double[] getConfidences() {
        return confidences;
    }

    /**
     * Named without the get prefix, unlike the other accessors.
     */
    public byte[] bestImageInBase64() {
        return bestImageInBase64;
    }

    public byte[] getBestImage() {
        return bestImage;
    }

    public String getReadingValue() {
        return readingValue;
    }

    public Rectangle getBoundingBox() {
        return boundingBox;
    }
}

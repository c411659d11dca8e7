/*
 * Mutable holder for five float thresholds and one boolean flag. OcrLibWrapper's constructor
 * passes them in this order to native init, where the flag becomes the gnEnabled argument.
 */
package com.jalrilin.gnfocr.models;

public class OcrConfig {
    private float minAverageConfidence;
    private float minFramesWithReading;
    private float ratioVoting;
    private float votingThreshold;
    private float boredomThreshold;

    private boolean checked;

    /**
     * No range checks are made: the constructor stores every value exactly as given, and the
     * setters do the same.
     */
    public OcrConfig(float minAverageConfidence, float minFramesWithReading, float ratioVoting, float votingThreshold, float boredomThreshold, boolean checked) {
        this.minAverageConfidence = minAverageConfidence;
        this.minFramesWithReading = minFramesWithReading;
        this.ratioVoting = ratioVoting;
        this.votingThreshold = votingThreshold;
        this.boredomThreshold = boredomThreshold;
        this.checked = checked;
    }

    public float getMinAverageConfidence() {
        return minAverageConfidence;
    }

    /**
     * Setters change only this object; a wrapper already built from it keeps the values it read at
     * construction.
     */
    public void setMinAverageConfidence(float minAverageConfidence) {
        this.minAverageConfidence = minAverageConfidence;
    }

    public float getMinFramesWithReading() {
        return minFramesWithReading;
    }

    public void setMinFramesWithReading(float minFramesWithReading) {
        this.minFramesWithReading = minFramesWithReading;
    }

    public float getRatioVoting() {
        return ratioVoting;
    }

    public void setRatioVoting(float ratioVoting) {
        this.ratioVoting = ratioVoting;
    }

    public float getVotingThreshold() {
        return votingThreshold;
    }

    public void setVotingThreshold(float votingThreshold) {
        this.votingThreshold = votingThreshold;
    }

    public float getBoredomThreshold() {
        return boredomThreshold;
    }

    public void setBoredomThreshold(float boredomThreshold) {
        this.boredomThreshold = boredomThreshold;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

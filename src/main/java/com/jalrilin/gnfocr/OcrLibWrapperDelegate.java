/*
 * Callbacks for OCR outcomes: a processed frame, the finished reading, and errors carrying an
 * integer code plus string extra data.
 */
package com.jalrilin.gnfocr;

import com.jalrilin.gnfocr.models.Result;

import java.util.Map;

public interface OcrLibWrapperDelegate {
    void onOcrLibFrameProcessed(Result result);
    void onOcrLibReadingEnded(Result result);
    void onOcrLibFrameProcessError(int error, Map<String, String> extraData);
    void onOcrLibReadingError(int statusCode, Map<String, String> extraData);
}

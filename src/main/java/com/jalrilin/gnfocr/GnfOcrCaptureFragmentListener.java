/*
 * Contract through which a capture fragment reports frame results, frame and reading errors, the
 * final reading, user cancellation and other user actions to its host.
 */
package com.jalrilin.gnfocr;

import com.jalrilin.gnfocr.models.Result;

import java.util.Map;

public interface GnfOcrCaptureFragmentListener {
    void onOcrLibFrameProcessed(Result readingResult);
    void onOcrLibFrameProcessError(int errCode, Map<String, String> errInfo);
    void onOcrLibReadingEnded(Result finalReadingResult);
    void onOcrLibReadingError(int errCode, Map<String, String> errInfo);
    void onUserCancelledReading();
    void onUserAction(GnfOcrUserAction action, String data);
}

/*
 * Java side of a native OCR library reached through JNI. Construction copies four model files
 * bundled as assets into an "ocr_config" folder under the app's external files directory. It then
 * passes their absolute paths and the thresholds from an OcrConfig to the native init, so the
 * files exist before native code reads them. The other native methods feed in frames, read back
 * the value, bounding box, digit counts, confidences and best image, and reset or dispose native
 * state.
 */
package com.jalrilin.gnfocr;

import android.content.Context;
import android.util.Log;

import com.jalrilin.gnfocr.models.OcrConfig;
import com.jalrilin.gnfocr.models.Rectangle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class OcrLibWrapper {
    private static String TAG = "OcrLibWrapper-Java";
    private static final String OCR_LIB_CONFIG_FILES_FOLDER = "ocr_config";
    private static final String MODEL_FILE_NAME = "model_c1.svm";
    private static final String CASCADE_METER_FILE_NAME = "cascademeter.xml";
    private static final String CASCADE_DIGITS_FILE_NAME = "cascadedigits.xml";
    private static final String COMMA_SEPARATOR_MODEL_FILE_NAME = "comma_seperator.model";


    private OcrLibWrapperDelegate delegate;
    private long nativeOcrObjectHandler;

    private Context context;

    private String cascadeDigitsFilePath;
    private String modelFilePath;
    private String cascadeMeterFilePath;
    private String commaSeparatorModelFilePath;

    public OcrLibWrapper(Context context, OcrLibWrapperDelegate delegate, OcrConfig ocrConfig) {
        // The context must be stored before extraction, because extraction reads assets and
        // storage through it.
        this.context = context;

        this.delegate = delegate;

        this.extractOcrConfigurationFiles();

        // Configuration values are read only once, here; later changes to the OcrConfig do not
        // reach native code unless passed through loadParameters.
        this.init(cascadeMeterFilePath, cascadeDigitsFilePath, modelFilePath, commaSeparatorModelFilePath,
                ocrConfig.getMinAverageConfidence(), ocrConfig.getMinFramesWithReading(), ocrConfig.getRatioVoting(), ocrConfig.getVotingThreshold(), ocrConfig.getBoredomThreshold(), ocrConfig.isChecked());
    }

    // Copies the OCR model files from the assets to external storage so the native library can read them
    private void extractOcrConfigurationFiles() {
        String externalFilesDirPath = this.context.getExternalFilesDir("").getPath();

        // Ensures exactly one separator, so "/data/files" and "/data/files/" both yield
        // "/data/files/ocr_config".
        String ocrConfigFilesPath =  (!externalFilesDirPath.endsWith("/")) ? externalFilesDirPath + "/" : externalFilesDirPath;
        File ocrConfigDirectory =  new File(ocrConfigFilesPath + OCR_LIB_CONFIG_FILES_FOLDER);

        // mkdir creates only the last folder level; its parent is the directory returned by
        // getExternalFilesDir.
        if (!ocrConfigDirectory.isDirectory()) {
            ocrConfigDirectory.mkdir();
        }

        this.cascadeMeterFilePath = this.extractOcrConfigFile(ocrConfigDirectory, CASCADE_METER_FILE_NAME);
        this.cascadeDigitsFilePath = this.extractOcrConfigFile(ocrConfigDirectory, CASCADE_DIGITS_FILE_NAME);
        this.modelFilePath = this.extractOcrConfigFile(ocrConfigDirectory, MODEL_FILE_NAME);
        this.commaSeparatorModelFilePath = this.extractOcrConfigFile(ocrConfigDirectory, COMMA_SEPARATOR_MODEL_FILE_NAME);
    }

    private String extractOcrConfigFile(File ocrConfigDirectory, String fileName) {
        File outputFile = new File(ocrConfigDirectory, fileName);
        // Each successful call rewrites the file from the asset, replacing any earlier copy.
        try (InputStream is = this.context.getResources().getAssets().open(fileName);
             FileOutputStream fos = new FileOutputStream(outputFile)) {

            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }

            return outputFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Error al extraer fichero de configuración de OCR '" + fileName + "': " + e.getMessage());
        }

        // On any failure the error is logged with the file name and null is returned, so init then
        // receives a null path for that file.
        return null;
    }


    static {
        // Runs when the class is first loaded, so the library is present before any native method
        // is called, including the constructor's init.
        System.loadLibrary("gnfocrwrapper");
    }

    private native void init(String cascadeMeter,
                     String cascadeDigits,
                     String model,
                     String commaSeparatorModelPath,
                             float minAverageConfidence,
                             float minFramesWithReading,
                             float ratioVoting,
                             float votingThreshold,
                            float boredomThreshold,
                             boolean gnEnabled);

    public native void initialiseOpenCV();

    /**
     * Takes the same five thresholds and flag that the constructor passes to init.
     */
    public native void loadParameters(float minAverageConfidence, float minFramesWithReading, float ratioVoting, float votingThreshold, float boredomThreshold, boolean isGN);

    public native void processFrame(String frame, boolean isGN);

    public native void processFrameUsingTracker(String frame);

    public native byte[] getBestImage();

    public native String getReadingValue();

    public native Rectangle getBoundingBox();

    public native int getTotalDigits();

    public native int getSignificantDigits();

    public native void reset();

    public native void dispose();

    public native float getCurrentConfidence();

    public native float getGeneralConfidence();

    public native float getQuality();

    public native double[] getConfidences();

    public native int getProcessed();

    public native int getSeen();
}

/*
 * Bridges a Cordova JavaScript API to a native OCR capture fragment. On initialize, a full-screen
 * black FrameLayout with a fixed id is attached to the activity. startReading stores the tuning
 * arguments, shows that container and places a new capture fragment in it with this plugin as its
 * listener; stopReading removes the fragment again. The listener callbacks turn results and errors
 * into JSON and call functions of the gnf-ocr-plugin.GnfOcrPlugin JavaScript module through the
 * WebView on the UI thread. The captureFragment field is the shared state that makes a second
 * removal do nothing.
 */
package com.jalrilin.gnfocr;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrilin.gnfocr.models.Rectangle;
import com.jalrilin.gnfocr.models.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GnfOcrPlugin extends CordovaPlugin implements GnfOcrCaptureFragmentListener {

    private final static String TAG = "GnfOcrPlugin";
    /**
     * Host activity cached in initialize and used for the fragment manager and UI-thread posts; it
     * is null until initialize has run.
     */
    private AppCompatActivity cordovaActivity = null;

    /**
     * Created once in initialize and kept attached for the plugin's lifetime; readings only switch
     * its visibility between VISIBLE and GONE.
     */
    private FrameLayout captureFragmentContainerLayout = null;
    /**
     * Non-null only while a reading is active; removeCaptureFragment resets it to null, so later
     * removals from stopReading or the callbacks do nothing.
     */
    private GnfOcrCaptureFragment captureFragment = null;

    /**
     * Module name embedded in every JavaScript call, so the JS side must be registered as
     * gnf-ocr-plugin.GnfOcrPlugin.
     */
    private final String PLUGIN_NAME = "GnfOcrPlugin";
    private final String START_READING = "startReading";
    private final String STOP_READING = "stopReading";

    /**
     * The same id is set on the container and passed to ft.replace, which is how the fragment lands
     * inside that container.
     */
    private final int CAPTURE_FRAGMENT_CONTAINER_ID = 481516234;
    private final String CAPTURE_FRAGMENT_TAG = "GNF_OCR_CAPTURE_FRAGMENT";

    /**
     * Tuning values from the latest startReading call; besides going to the fragment, most are
     * echoed back in the reading-ended JSON, and mMinAverageConfidence decides its validResult
     * flag.
     */
    private int mMinFramesWithReading;
    private float mMinAverageConfidence;
    private float mRatioVoting;
    private float mVotingThresold;
    private float mBoredomThresold;
    private boolean mChecked;
    private String pressCaptureButton;
    private String zoomInCamera;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaActivity = this.cordova.getActivity();
        // The container must exist before startReading, because ft.replace finds it by its id.
        addCaptureFragmentContainerLayout();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals(START_READING)) {
            this.startReading(args, callbackContext);
            return true;
        } else if (action.equals(STOP_READING)) {
            this.stopReading(args, callbackContext);
            return true;
        }
        // Returning false makes Cordova report the action as invalid to the JavaScript caller.
        return false;
    }

    private void startReading(JSONArray args, CallbackContext callbackContext) {

        try {
            // Expects nine positional arguments in this order; a missing or mistyped one throws
            // JSONException and is reported through the catch, but fields assigned before it keep
            // their new values. Example: [0, 4, 0.75, 0.7, 5, 50, false, "a", "b"] gives
            // readingType 0 and mMinFramesWithReading 4.
            int readingType = args.getInt(0);
            this.mMinFramesWithReading = args.getInt(1);
            this.mMinAverageConfidence = (float)args.getDouble(2);
            this.mRatioVoting = (float)args.getDouble(3);
            this.mVotingThresold = (float)args.getDouble(4);
            this.mBoredomThresold = (float)args.getDouble(5);
            this.mChecked = args.getBoolean(6);
            this.pressCaptureButton = args.getString(7);
            this.zoomInCamera = args.getString(8);

            // View changes must happen on the UI thread, so the visibility change is posted there
            // rather than set directly.
            cordovaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    captureFragmentContainerLayout.setVisibility(View.VISIBLE);
                }
            });

            // A new fragment is built for each reading; any earlier one still in the container is
            // swapped out by the replace below.
            captureFragment = new GnfOcrCaptureFragment(this, readingType,  this.mMinFramesWithReading, this.mMinAverageConfidence,
                    this.mRatioVoting, this.mVotingThresold, this.mBoredomThresold, this.mChecked, this.pressCaptureButton,this.zoomInCamera);

            FragmentManager fm = cordovaActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(CAPTURE_FRAGMENT_CONTAINER_ID, captureFragment, CAPTURE_FRAGMENT_TAG);
            // commit is asynchronous, so the OK result below is sent once the transaction is
            // scheduled, not once capture has started.
            ft.commit();

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(pluginResult);
        } catch(Exception ex) {
            callbackContext.error("startReading KO!: " + ex.getMessage());
        }
    }

    private void stopReading(JSONArray args, CallbackContext callbackContext) {

        try {
            // Sends OK even when no reading was active, because removeCaptureFragment returns
            // early on a null fragment.
            removeCaptureFragment();

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(pluginResult);
        } catch(Exception ex) {
            callbackContext.error("stopReading KO!: " + ex.getMessage());
        }
    }

    // Crea un FrameLayout (y lo añade a la vista) en el que usaremos para añadir un fragment con el Scanner de OCR
    private void addCaptureFragmentContainerLayout() {

        captureFragmentContainerLayout = new FrameLayout(cordovaActivity);
        captureFragmentContainerLayout.setId(CAPTURE_FRAGMENT_CONTAINER_ID);
        final FrameLayout.LayoutParams containerLayoutParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

        captureFragmentContainerLayout.setLayoutParams(containerLayoutParams);
        // The black background hides the WebView behind the full-size container.
        captureFragmentContainerLayout.setBackgroundColor(Color.BLACK);

        // addContentView places the container on top of the existing content and must run on the
        // UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cordova.getActivity().addContentView(captureFragmentContainerLayout, containerLayoutParams);
            }
        });
    }

    // Elimina el Fragment asociado al reconocimiento OCR (y lo destruye) y lo quita de la vista (CordovaWebView)
    private void removeCaptureFragment() {

        // The early return keeps stopReading and the terminal callbacks from removing the same
        // fragment twice.
        if (captureFragment == null) {
            return;
        }

        FragmentManager fm = cordovaActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.remove(captureFragment);
        ft.commit();
        // Cleared right after commit, so a later call sees no active fragment even before the
        // transaction has run.
        captureFragment = null;

        // The container is only hidden, not detached, so the next startReading can reuse it under
        // the same id.
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureFragmentContainerLayout.setVisibility(View.GONE);
            }
        });
    }

    private void executeJavaScriptInWebView(final String jsStatement) {

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The statement is prefixed with the javascript: scheme and loaded as a URL, which
                // runs it in the current page; callers embed JSON text directly in it.
                webView.loadUrl("javascript:" + jsStatement);
            }
        });
    }

    // ############################# Construido de datos para js ##########################################

    /** Construye el objeto JSON para el evento onOcrLibReadingEnded */
    private JSONObject buildReturnInfoForReadingResult(Result readingResult) throws JSONException {

        // Fecha donde se ha leído el código UTC +0
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The timestamp is taken when the JSON is built and formatted in UTC with millisecond
        // precision.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcDate = sdf.format(new Date());

        JSONObject returnInfo = new JSONObject();

        returnInfo.put("status", readingResult.getStatus());
        returnInfo.put("readingValue", readingResult.getReadingValue());
        returnInfo.put("image", new String(readingResult.bestImageInBase64()));
        returnInfo.put("captureDate", utcDate);

        // Writes one confidenceDigitN key per entry, numbered from 1.
        for(int i = 0; i < readingResult.getConfidences().length; i++) {
            returnInfo.put(String.format("confidenceDigit%d", i + 1), readingResult.getConfidences()[i]);
        }

        // Pads with 0.0 so JavaScript always gets at least confidenceDigit1 to confidenceDigit6:
        // with 4 confidences, keys 5 and 6 are 0.0; with 8, keys 1 to 8 are written and none are
        // padded.
        if (readingResult.getConfidences().length < 6) {
            for (int i = readingResult.getConfidences().length; i <6; i++) {
                returnInfo.put(String.format("confidenceDigit%d", i + 1), 0.0);
            }
        }

        double generalConfidence = readingResult.getGeneralConfidence();
        boolean validResult = false;

        // JSONObject.put rejects infinite doubles with a JSONException, so an infinite confidence
        // is reported as 0 with validResult false.
        if(generalConfidence == Double.NEGATIVE_INFINITY || generalConfidence == Double.POSITIVE_INFINITY) {
            generalConfidence = 0;
            LOG.w(TAG, "GeneralConfidence = Infinity!!!");
        } else {
            // Example: 0.8 against a minimum of 0.75 gives true, while 0.7 gives false.
            validResult = generalConfidence >= this.mMinAverageConfidence;
        }

        returnInfo.put("validResult", validResult);
        returnInfo.put("generalConfidence", generalConfidence);
        returnInfo.put("accumulatedConfidence", readingResult.getCurrentConfidence());
        // These echo the values from the last startReading call; mChecked is sent under the key
        // singleVoting.
        returnInfo.put("minFramesWithReading", this.mMinFramesWithReading);
        returnInfo.put("ratioVoting", this.mRatioVoting);
        returnInfo.put("boredomThresold", this.mBoredomThresold);
        returnInfo.put("singleVoting", this.mChecked);

        return returnInfo;
    }

    /** Construye el objeto JSON para los eventos onOcrLibFrameProcessError y onOcrLibReadingError */
    private JSONObject buildReturnInfoForError(int errCode, Map<String, String> errInfo) throws JSONException {

        JSONObject returnInfo = new JSONObject();

        returnInfo.put("errorCode", errCode);
        // errInfo becomes a nested object: code 3 with {k=v} yields
        // {"errorCode":3,"errorInfo":{"k":"v"}}.
        returnInfo.put("errorInfo", new JSONObject(errInfo));
        return returnInfo;
    }

    // ############################# Callbacks de reconocimiento Scanner OCR ##########################################

    @Override
    public void onOcrLibFrameProcessed(Result readingResult) {

        try {
            Rectangle rect = readingResult.getBoundingBox();
            String message;

            // A non-zero upper-left Y is taken as a detected rectangle, but this only chooses the
            // log message; the bounding box JSON is sent to JavaScript either way.
            if (rect.getUpperLeftY() != 0) {
                Log.d(TAG,"Tenemos rectángulo!!!");
                message = String.format("Rectángulo detectado: (%d, %d, %d, %d)",
                        readingResult.getBoundingBox().getUpperLeftX(),
                        readingResult.getBoundingBox().getUpperLeftY(),
                        readingResult.getBoundingBox().getWidth(),
                        readingResult.getBoundingBox().getHeight());
            } else {
                message = "Esperando rectángulo ...";
            }

            Log.d(TAG,message);

            JSONObject boundingBoxJson = new JSONObject();
            boundingBoxJson.put("upperLeftX", rect.getUpperLeftX());
            boundingBoxJson.put("upperLeftY", rect.getUpperLeftY());
            boundingBoxJson.put("width", rect.getWidth());
            boundingBoxJson.put("height", rect.getHeight());

            JSONObject dataObj = new JSONObject();
            dataObj.put("boundingBox", boundingBoxJson);

            // Calls onFrameProcessedOK with {boundingBox:{upperLeftX, upperLeftY, width, height}};
            // any failure is only logged, and JavaScript hears nothing for that frame.
            String cmd = String.format("cordova.require(\"gnf-ocr-plugin.%s\").onFrameProcessedOK(%s);", PLUGIN_NAME, dataObj.toString());
            this.executeJavaScriptInWebView(cmd);
        } catch (Exception ex) {
            Log.e(TAG,"Error en onOcrLibFrameProcessed:" + ex.getMessage());
        }
    }

    @Override
    public void onOcrLibFrameProcessError(int errCode, Map<String, String> errInfo) {
        try {
            Log.e(TAG,String.format("Error al procesar frame en capa C++ | Código: %d | Info: %s", errCode, errInfo.toString()));
            // The fragment is removed before the JSON is built, so it goes away even if building
            // the message fails.
            removeCaptureFragment();
            String cmd = String.format("cordova.require(\"gnf-ocr-plugin.%s\").onFrameProcessedError(%s);", PLUGIN_NAME, buildReturnInfoForError(errCode, errInfo).toString());
            executeJavaScriptInWebView(cmd);
        } catch (Exception ex) {
            Log.e(TAG,"Error en onOcrLibFrameProcessError:" + ex.getMessage());
        }
    }

    @Override
    public void onOcrLibReadingEnded(Result finalReadingResult) {

        try {
            Log.d(TAG,"onOcrLibReadingEnded: Fin de lectura OCR en capa de C++");
            // Here JavaScript is notified before removal, the reverse of the error paths; if
            // building the JSON throws, the fragment stays in place.
            String cmd = String.format("cordova.require(\"gnf-ocr-plugin.%s\").onReadingEnd(%s);", PLUGIN_NAME, buildReturnInfoForReadingResult(finalReadingResult).toString());
            executeJavaScriptInWebView(cmd);
            removeCaptureFragment();


        } catch(Exception ex) {
            Log.e(TAG,"Error en onOcrLibReadingEnded:" + ex.getMessage());
        }
    }

    @Override
    public void onOcrLibReadingError(int errCode, Map<String, String> errInfo) {
        try {
            Log.e(TAG,String.format("Error de lectura OCR en capa C++ | Código: %d | Info: %s", errCode, errInfo.toString()));
            removeCaptureFragment();
            String cmd = String.format("cordova.require(\"gnf-ocr-plugin.%s\").onReadingError(%s);", PLUGIN_NAME, buildReturnInfoForError(errCode, errInfo).toString());
            executeJavaScriptInWebView(cmd);
        } catch(Exception ex) {
            Log.e(TAG,"Error en onOcrLibFrameProcessError:" + ex.getMessage());
        }
    }

    @Override
    public void onUserCancelledReading() {
        Log.d(TAG,"onUserCancelledReading: Lectura cancelada por el usuario");
        removeCaptureFragment();
        // Unlike the other callbacks this one has no try block, and the JS function is called with
        // no arguments.
        String cmd = String.format("cordova.require(\"gnf-ocr-plugin.%s\").onUserCancelledReading();", PLUGIN_NAME);
        executeJavaScriptInWebView(cmd);
    }

    @Override
    public void onUserAction(GnfOcrUserAction action, String data) {

        Log.d(TAG,String.format("onUserAction: Acción de usuario: %s", action.name()));

        JSONObject dataObj = new JSONObject();
        try {
            // The action is sent as its enum ordinal, so reordering the GnfOcrUserAction constants
            // changes the codes JavaScript receives.
            dataObj.put("actionCode", action.ordinal());
            dataObj.put("actionInfo", data);

            String cmd = String.format("cordova.require(\"gnf-ocr-plugin.%s\").onUserAction(%s);", PLUGIN_NAME, dataObj.toString());
            executeJavaScriptInWebView(cmd);
        } catch (JSONException e) {
            // A JSON failure is only printed, and JavaScript gets no call for this action.
            e.printStackTrace();
        }
    }
}

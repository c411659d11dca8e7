package altatia.comercializadoraregulada.es;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the page's part under Robolectric: starts MainActivity as the launcher intent does, makes
 * cordova.js's bridge handshake, passes plugin calls through the engine's bridge to PluginManager
 * as cordova.exec does, and collects the callback results (in the bridge's encoding, such as
 * "S01 GalvozoEnduserPlugin1 s") and the JavaScript statements that the plugins send back. For
 * the capture screen it plays the camera's part too.
 */
public class AppPage {
    public final MainActivity activity;
    public final List<String> callbacks = new ArrayList<>();
    private final WebView webView;
    private final String origin;
    private final String bridgeSecret;
    private int callbackCount = 0;
    private SurfaceTexture previewTexture;

    public AppPage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.findViewById(100);
        origin = shadowOf(webView).getLastLoadedUrl();
        bridgeSecret = prompt("0", "gap_init:0");
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, origin, message, defaultValue, result);
        return result.getStringResult();
    }

    public void exec(String service, String action, String args) {
        call(service, action, args);
        idle();
    }

    /**
     * As exec, but from a thread of its own, as the app's JavaScript bridge calls; the main looper
     * is left to run later.
     */
    public void execOffMainThread(String service, String action, String args) throws InterruptedException {
        Thread bridge = new Thread(() -> call(service, action, args));
        bridge.start();
        bridge.join();
    }

    private void call(String service, String action, String args) {
        String call = new JSONArray().put(Integer.parseInt(bridgeSecret)).put(service).put(action)
                .put(service + (++callbackCount)).toString();
        unpack(prompt(args, "gap:" + call));
    }

    // Messages come as "<length> <message>" one after another.
    private void unpack(String messages) {
        int at = 0;
        while (at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            at = space + 1 + Integer.parseInt(messages.substring(at, space));
            callbacks.add(messages.substring(space + 1, at));
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        unpack(prompt("0", "gap_poll:" + bridgeSecret));
    }

    /** Runs the main looper until done, for work that the plugins queue on other threads. */
    public void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public List<String> statements() {
        return statements(activity);
    }

    /** The javascript: statements handed to the activity's Cordova WebView (id 100). */
    public static List<String> statements(Activity cordovaActivity) {
        List<String> statements = new ArrayList<>();
        RecordingWebView shadow = Shadow.extract(cordovaActivity.findViewById(100));
        for (String url : shadow.loadedUrls) {
            if (url.startsWith("javascript:")) {
                statements.add(url.substring("javascript:".length()));
            }
        }
        return statements;
    }

    /** Waits for the activity that the plugins start, then runs it. */
    public Activity startedActivity() {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return launch(shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the activity that an intent starts, as Android would. */
    public Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // ############################# The camera's part ##########################################

    public void addBackCamera(boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    public Fragment captureScreen() {
        return activity.getSupportFragmentManager().findFragmentByTag("GNF_OCR_CAPTURE_FRAGMENT");
    }

    public TextureView preview() {
        return captureScreen().requireView().findViewById(R.id.texture);
    }

    /** Makes the preview surface available, as the device does once the TextureView is shown. */
    public void showPreview() {
        previewTexture = new SurfaceTexture(false);
        preview().setSurfaceTexture(previewTexture);
        preview().getSurfaceTextureListener().onSurfaceTextureAvailable(previewTexture, 320, 470);
        idle();
    }

    /** Posts one preview frame and waits until the plugin has told the page about it. */
    public void sendFrame() {
        int before = statements().size();
        preview().getSurfaceTextureListener().onSurfaceTextureUpdated(previewTexture);
        await(() -> statements().size() > before);
    }
}

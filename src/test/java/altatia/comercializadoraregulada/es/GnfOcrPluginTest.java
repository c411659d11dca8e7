/*
 * Drives GnfOcrPlugin through AppPage with a fake back camera. startReading shows the capture
 * fragment in its container, preview frames go through the OCR library, and the page gets
 * statements on the plugin's cordova module: user actions, processed frames, reading end or error,
 * and cancellation. A reading end or error, a back press and stopReading each remove the fragment
 * and hide its container. stopReading also answers OK when no screen is showing.
 */
package altatia.comercializadoraregulada.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GnfOcrPluginTest {
    /**
     * Id under which the capture fragment's container is found in the activity.
     */
    private static final int CAPTURE_FRAGMENT_CONTAINER_ID = 481516234;
    /**
     * Prefix of every statement the plugin sends; argument strips it together with the trailing
     * ");".
     */
    private static final String MODULE = "cordova.require(\"gnf-ocr-plugin.GnfOcrPlugin\").";

    /**
     * The camera and permission must exist before startReading, and the surface is shown after it,
     * so that onSurfaceTextureAvailable opens the camera.
     */
    private AppPage startReading(String args, boolean flash) {
        AppPage page = new AppPage();
        page.addBackCamera(flash);
        page.exec("GnfOcrPlugin", "startReading", args);
        page.showPreview();
        return page;
    }

    private static JSONObject argument(String statement, String function) throws Exception {
        assertTrue(statement, statement.startsWith(MODULE + function + "("));
        // The JSON object runs from just after "(" to two characters before the end, dropping
        // ");".
        return new JSONObject(statement.substring((MODULE + function + "(").length(), statement.length() - 2));
    }

    private static void assertClosed(AppPage page) {
        assertNull(page.captureScreen());
        assertEquals(View.GONE, page.activity.findViewById(CAPTURE_FRAGMENT_CONTAINER_ID).getVisibility());
    }

    @Test
    public void readsFramesUntilTheReadingEnds() throws Exception {
        // The second argument, 3, is the minimum frame count, which the reading end echoes back.
        AppPage page = startReading("[0,3,0.5,0.7,5,50,false,\"false\",\"false\"]", false);

        assertEquals(List.of("S01 GnfOcrPlugin1 sOK"), page.callbacks);
        assertNotNull(page.captureScreen());
        assertEquals(View.VISIBLE, page.activity.findViewById(CAPTURE_FRAGMENT_CONTAINER_ID).getVisibility());
        // Without the capture button, capturing starts at once, and the enter action with code 0
        // is the only statement so far.
        assertEquals(List.of(MODULE + "onUserAction({\"actionCode\":0,\"actionInfo\":\"\"});"), page.statements());

        for (int i = 0; i < 3; i++) {
            page.sendFrame();
        }
        // Five statements: the enter action, one per frame, and the reading end.
        page.await(() -> page.statements().size() == 5);

        List<String> statements = page.statements();
        // The box width is zero, so the fragment drew nothing for that frame.
        assertEquals(0, argument(statements.get(1), "onFrameProcessedOK").getJSONObject("boundingBox").getInt("width"));
        JSONObject reading = argument(statements.get(4), "onReadingEnd");
        assertEquals(false, reading.getBoolean("validResult"));
        assertEquals(0.0, reading.getDouble("confidenceDigit6"), 0);
        assertEquals(3, reading.getInt("minFramesWithReading"));
        byte[] jpeg = Base64.decode(reading.getString("image"), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the image is an encoded frame.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertClosed(page);
    }

    @Test
    public void boredomBeforeTheMinimumFramesIsAReadingError() throws Exception {
        // Two frames reach the boredom threshold of 2 while five frames are still required, so the
        // reading fails.
        AppPage page = startReading("[0,5,0.5,0.7,5,2,false,\"false\",\"false\"]", false);
        page.sendFrame();
        page.sendFrame();
        // Four statements: the enter action, two frames, and the error.
        page.await(() -> page.statements().size() == 4);

        JSONObject error = argument(page.statements().get(3), "onReadingError");
        assertEquals(1, error.getInt("errorCode"));
        assertTrue(error.getJSONObject("errorInfo").has("reason"));
        assertClosed(page);
    }

    @Test
    public void mistypedArgumentIsAnError() {
        AppPage page = new AppPage();
        // A string where a number is expected makes the call fail and shows no screen.
        page.exec("GnfOcrPlugin", "startReading", "[0,\"three\",0.5,0.7,5,50,false,\"false\",\"false\"]");

        assertEquals(1, page.callbacks.size());
        assertTrue(page.callbacks.get(0), page.callbacks.get(0).startsWith("F09 GnfOcrPlugin1 sstartReading KO!: "));
        assertNull(page.captureScreen());
    }

    @Test
    public void captureFlashAndBackAreUserActions() throws Exception {
        // The capture button is required here, and the camera has a flash, so every toggle is
        // reported.
        AppPage page = startReading("[0,3,0.5,0.7,5,50,false,\"true\",\"false\"]", true);
        View screen = page.captureScreen().requireView();

        // Not capturing until the capture button is pressed
        page.preview().getSurfaceTextureListener().onSurfaceTextureUpdated(page.preview().getSurfaceTexture());
        page.idle();
        // The update was ignored, so only the enter action is there.
        assertEquals(1, page.statements().size());

        screen.findViewById(R.id.btnToggleCapture).performClick();
        screen.findViewById(R.id.btnToggleCapture).performClick();
        screen.findViewById(R.id.btnToggleFlash).performClick();
        screen.findViewById(R.id.btnToggleFlash).performClick();
        page.activity.onBackPressed();
        page.idle();

        List<String> statements = page.statements();
        for (int code = 1; code <= 4; code++) {
            // Codes 1 to 4 follow the clicks in order: start capture, cancel capture, flash on,
            // flash off.
            assertEquals(code, argument(statements.get(code), "onUserAction").getInt("actionCode"));
        }
        // A back press is reported as a cancellation, not as a user action.
        assertEquals(MODULE + "onUserCancelledReading();", statements.get(5));
        assertClosed(page);
    }

    @Test
    public void flashOnACameraWithoutFlashWarns() {
        AppPage page = startReading("[0,3,0.5,0.7,5,50,false,\"false\",\"false\"]", false);
        page.captureScreen().requireView().findViewById(R.id.btnToggleFlash).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.activity.getString(R.string.no_flash_in_device), shadowOf(dialog).getMessage());
        // Without a flash no action is reported, so only the enter action is there.
        assertEquals(1, page.statements().size());
    }

    @Test
    public void stopReadingClosesTheScreenAndIsOkWithNoneShowing() {
        AppPage page = startReading("[0,3,0.5,0.7,5,50,false,\"false\",\"false\"]", false);
        page.exec("GnfOcrPlugin", "stopReading", "[]");
        assertClosed(page);

        // A second stop with no screen showing still answers OK.
        page.exec("GnfOcrPlugin", "stopReading", "[]");
        assertEquals(List.of("S01 GnfOcrPlugin1 sOK", "S01 GnfOcrPlugin2 sOK", "S01 GnfOcrPlugin3 sOK"), page.callbacks);
    }

    @Test
    public void onlyTheLatestScreenStaysAndStopReadingRemovesIt() throws Exception {
        String args = "[0,3,0.5,0.7,5,50,false,\"false\",\"false\"]";
        AppPage page = startReading(args, false);
        // A second start while a screen is showing leaves only the latest, and one stop removes
        // it.
        page.exec("GnfOcrPlugin", "startReading", args);
        page.exec("GnfOcrPlugin", "stopReading", "[]");
        assertClosed(page);

        page.exec("GnfOcrPlugin", "startReading", args);
        // The stop and the start come from bridge threads; once the main looper runs, the later
        // start wins and its screen remains.
        page.execOffMainThread("GnfOcrPlugin", "stopReading", "[]");
        page.execOffMainThread("GnfOcrPlugin", "startReading", args);
        page.idle();
        assertNotNull(page.captureScreen());
        page.exec("GnfOcrPlugin", "stopReading", "[]");
        assertClosed(page);
    }
}

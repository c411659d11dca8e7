/*
 * Robolectric tests of the GalvozoEnduserPlugin actions, driven through AppPage. open starts
 * GalvozoEnduserActivity with the parameters in the url_params extra and the page URL's query; if
 * an end-user screen is already running, open hands it the parameters through
 * window.App.onNewParameters instead. exit_app finishes the hosting activity, and restart_app
 * finishes it and starts a new end-user screen. Each action answers the page at once with one
 * success callback.
 */
package altatia.comercializadoraregulada.es;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.webkit.WebView;

import com.galvozo.plugins.GalvozoEnduserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalvozoEnduserPluginTest {

    @After
    public void noEnduserScreen() {
        // The field is static, so without clearing it a screen from one test would count as
        // already running in the next.
        GalvozoEnduserActivity.current = null;
    }

    @Test
    public void openStartsTheEnduserScreenWithItsParameters() {
        AppPage page = new AppPage();
        page.exec("GalvozoEnduserPlugin", "open", "[\"id=7&lang=es\"]");

        // The callback comes at once, but the activity start can come later, so startedActivity
        // waits for it.
        assertEquals(List.of("S01 GalvozoEnduserPlugin1 s"), page.callbacks);
        Activity enduser = page.startedActivity();
        assertTrue(enduser instanceof GalvozoEnduserActivity);
        assertEquals("id=7&lang=es", enduser.getIntent().getStringExtra("url_params"));
        assertEquals("http://localhost/galvozo/index.html?id=7&lang=es", shadowOf((WebView) enduser.findViewById(100)).getLastLoadedUrl());
        // The end-user screen asks for camera, microphone and audio-settings permissions as it
        // starts.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                shadowOf(enduser).getLastRequestedPermission().requestedPermissions);
        // Starting the end-user screen sets a fade-in enter transition on the hosting activity.
        assertEquals(android.R.anim.fade_in, shadowOf(page.activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void openWithoutArgumentGivesEmptyParameters() {
        AppPage page = new AppPage();
        page.exec("GalvozoEnduserPlugin", "open", "[]");

        assertEquals(List.of("S01 GalvozoEnduserPlugin1 s"), page.callbacks);
        // With no argument the query is empty, but the "?" stays in the URL.
        assertEquals("http://localhost/galvozo/index.html?", shadowOf((WebView) page.startedActivity().findViewById(100)).getLastLoadedUrl());
    }

    @Test
    public void openHandsNewParametersToTheRunningEnduserScreen() {
        AppPage page = new AppPage();
        page.exec("GalvozoEnduserPlugin", "open", "[\"id=7\"]");
        Activity enduser = page.startedActivity();
        // The end-user screen's permission request
        shadowOf(page.activity).getNextStartedActivity();

        // The parameter contains quotes, which must arrive escaped inside the JavaScript string
        // literal.
        page.exec("GalvozoEnduserPlugin", "open", "[\"id=\\\"8\\\"\"]");
        page.await(() -> !AppPage.statements(enduser).isEmpty());

        assertEquals(List.of("window.App.onNewParameters(\"id=\\\"8\\\"\");"), AppPage.statements(enduser));
        // No second activity is started; the running screen is reused.
        assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void exitAppFinishesTheHostingActivity() {
        AppPage page = new AppPage();
        page.exec("GalvozoEnduserPlugin", "exit_app", "[]");

        assertEquals(List.of("S01 GalvozoEnduserPlugin1 s"), page.callbacks);
        // Finishing can happen after the callback, so the test waits for it.
        page.await(() -> page.activity.isFinishing());
    }

    @Test
    public void restartAppFinishesAndStartsANewEnduserScreen() {
        AppPage page = new AppPage();
        page.exec("GalvozoEnduserPlugin", "restart_app", "[\"id=9\"]");

        assertEquals(List.of("S01 GalvozoEnduserPlugin1 s"), page.callbacks);
        Activity enduser = page.startedActivity();
        assertTrue(page.activity.isFinishing());
        assertTrue(enduser instanceof GalvozoEnduserActivity);
        assertEquals("id=9", enduser.getIntent().getStringExtra("url_params"));
        // The new screen is not finished along with the activity that started it.
        assertFalse(enduser.isFinishing());
    }
}

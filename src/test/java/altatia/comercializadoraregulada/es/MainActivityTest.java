/*
 * Starts the app under Robolectric through AppPage, then checks that the Cordova WebView last
 * loaded the local start page and that both plugin service names resolve to their plugin classes.
 */
package altatia.comercializadoraregulada.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.galvozo.plugins.GalvozoEnduserPlugin;
import com.jalrilin.gnfocr.GnfOcrPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsAndTheLaunchPage() {
        AppPage page = new AppPage();
        WebView webView = page.activity.findViewById(100);
        // The cast reaches the CordovaWebView that owns the plugin manager, and throws if view 100
        // is not a Cordova engine view.
        CordovaWebView cordovaWebView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();

        // Only the last loaded URL is kept, so any later load would fail this check.
        assertEquals("http://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // A missing plugin gives null, and instanceof is false for null, so the assertion fails.
        assertTrue(cordovaWebView.getPluginManager().getPlugin("GnfOcrPlugin") instanceof GnfOcrPlugin);
        assertTrue(cordovaWebView.getPluginManager().getPlugin("GalvozoEnduserPlugin") instanceof GalvozoEnduserPlugin);
    }
}

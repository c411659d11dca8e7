package altatia.comercializadoraregulada.es;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps every URL a WebView is asked to load, the javascript: statements that the plugins hand
 * to the page among them; ShadowWebView keeps only the last.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        loadedUrls.add(url);
        super.loadUrl(url, additionalHttpHeaders);
    }
}

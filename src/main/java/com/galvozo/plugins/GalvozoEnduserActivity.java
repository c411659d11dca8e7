/*
 * Cordova activity that hosts the end-user web app. It reads query parameters from its launch
 * intent, loads a local page with them and asks for camera and audio permissions. It publishes
 * itself in a static field so the plugin can push JavaScript into it while it lives.
 */
package com.galvozo.plugins;

import android.Manifest;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class GalvozoEnduserActivity extends CordovaActivity
{
    /**
     * Set in onCreate and cleared in onDestroy; null means no instance is running.
     */
    public static GalvozoEnduserActivity current;
    CordovaWebView cwv;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String url_params = getIntent().getExtras().getString("url_params");

        super.onCreate(savedInstanceState);
        super.init();

        checkAndRequestPermissions();

        current  = this;

        loadUrl("http://localhost/galvozo/index.html?"+url_params);
    }

    private void checkAndRequestPermissions() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
        };

        ActivityCompat.requestPermissions(this, permissions, 111);
    }

    public void loadJavaScript(String functionToLoad) {
        WebView webView = (WebView) appView.getView();

        webView.loadUrl("javascript:"+functionToLoad);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        current = null;
    }


}

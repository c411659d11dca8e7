/*
 * Cordova plugin linking the web layer to the end-user activity through three actions. "open"
 * forwards new parameters to an already published activity as a JavaScript call, or launches the
 * activity with the parameters in its intent when none is published. "exit_app" finishes the
 * hosting activity, and "restart_app" finishes it and launches a new one. Each action runs its
 * work on Cordova's thread pool and reports success at once, before that work finishes.
 */
package com.galvozo.plugins;

import android.content.Intent;
import android.os.Handler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalvozoEnduserPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            if (action.equals("open")) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        String url_params = "";
                        try {
                            // A missing or non-string first argument leaves the parameters as the
                            // empty string rather than failing the action.
                            url_params = args.getString(0);
                        } catch (JSONException e) {
                        }

                        // Reuse the running activity if there is one, otherwise start it
                        final GalvozoEnduserActivity current = GalvozoEnduserActivity.current;
                        if (current!=null){
                            final String newUrl = url_params;
                            // The activity's WebView must be used on its main thread, so the
                            // JavaScript call is posted to that looper instead of running on this
                            // pool thread.
                            new Handler(current.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // JSONObject.quote turns the text into a quoted, escaped
                                    // string literal, so a value like a"b becomes "a\"b" and
                                    // cannot break out of the call.
                                    String functionToLoad = "window.App.onNewParameters("+JSONObject.quote(newUrl)+");";
                                    current.loadJavaScript(functionToLoad);
                                }
                            });
                        } else {
                            Intent intent = new Intent(cordova.getActivity(), GalvozoEnduserActivity.class);
                            intent.putExtra("url_params", url_params);

                            cordova.getActivity().startActivity(intent);
                            // Fade animations replace the default transition for the launched
                            // activity.
                            cordova.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                });

                // Success is sent immediately; it does not mean the activity has opened.
                callbackContext.success("");
            } else if (action.equals("exit_app")) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        cordova.getActivity().finish();
                    }
                });

                callbackContext.success("");
            } else if (action.equals("restart_app")) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Finishes the hosting activity, then starts a fresh
                        // GalvozoEnduserActivity using that same activity as the context.
                        cordova.getActivity().finish();

                        String url_params = "";
                        try {
                            url_params = args.getString(0);
                        } catch (JSONException e) {
                        }

                        Intent intent = new Intent(cordova.getActivity(), GalvozoEnduserActivity.class);
                        intent.putExtra("url_params", url_params);

                        cordova.getActivity().startActivity(intent);
                        cordova.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });

                callbackContext.success("");
            }
        } catch (Exception e) {
            // Only exceptions thrown synchronously here reach the error callback; failures inside
            // the pooled runnables are not caught by this block.
            callbackContext.error(e.getMessage());
            return true;
        }

        return true;
    }


}

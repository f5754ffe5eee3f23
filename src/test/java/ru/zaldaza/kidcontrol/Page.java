/*
 * Plays the page's side of the WebView under Robolectric: it records every script the app sends
 * to the page (KC._done answers and the KC hooks), answers KC.back() as the page would, and waits
 * on the main looper for the answers of bridge calls. Used by the tests and by StartApp.
 */
package ru.zaldaza.kidcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    /** What the page's KC.back() answers: "true" when it went back itself. */
    static String back = "false";

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> cb) {
        super.evaluateJavascript(script, cb);
        synchronized (scripts) { scripts.add(script); }
        if (cb != null) cb.onReceiveValue(script.contains("KC.back()") ? back : "null");
    }

    /** Drives the activity that start began: new intents, pause and resume. */
    static ActivityController<MainActivity> controller;

    static MainActivity start(Intent intent) {
        synchronized (scripts) { scripts.clear(); }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        WebView w = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (MainActivity.Bridge) shadowOf(w).getJavascriptInterface("Android");
    }

    /** Runs the main looper until a script that contains text arrives; removes and returns it. */
    static String await(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (scripts) {
                for (String s : scripts) {
                    if (s.contains(text)) { scripts.remove(s); return s; }
                }
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { return null; }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The answer KC._done(callbackId, json) of one bridge call. */
    static JSONObject done(String callbackId) throws Exception {
        String s = await("KC._done(" + JSONObject.quote(callbackId), 30000);
        if (s == null) throw new AssertionError("no answer for " + callbackId);
        return new JSONObject(new JSONArray("[" + s.substring(9, s.length() - 1) + "]").getString(1));
    }
}

/*
 * The start of the app on this machine: MainActivity runs under Robolectric from the real manifest
 * and assets, and this class stands in for the page only. It reads bridge calls typed one a line
 * ("login <link>", "lock", "add 30", "pairStart <code> <name>", …), calls MainActivity.Bridge as
 * the page does (a callback id is added where the call takes one), and prints every answer and
 * hook that the app sends to the page and every intent it starts. A few lines act as the user or
 * the system instead: copy <text>, scanned <text>, scanned-manual, deeplink <uri>, resume, back,
 * wait <seconds>, quit. Run: mvn -q test-compile exec:java
 */
package ru.zaldaza.kidcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    private MainActivity app;
    private int calls;

    @Test
    public void session() throws Exception {
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        System.out.println("KidControl " + Page.bridge(app).version() + " запущен. Страница: "
                + shadowOf((android.webkit.WebView) ((android.view.ViewGroup)
                        app.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(line.trim());
            } catch (Exception e) {
                System.out.println("  ошибка: " + e);
            }
            if (app.isFinishing()) { System.out.println("  приложение закрыто"); break; }
        }
    }

    private void run(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "copy":
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("text", rest));
                break;
            case "scanned": case "scanned-manual": {
                Intent data = new Intent().putExtra("manual", w[0].equals("scanned-manual"));
                if (!rest.isEmpty()) data.putExtra("text", rest);
                Intent scan = shadowOf(app).peekNextStartedActivityForResult() == null
                        ? new Intent(app, ScanActivity.class)
                        : shadowOf(app).getNextStartedActivityForResult().intent;
                shadowOf(app).receiveResult(scan, rest.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                break;
            }
            case "deeplink":
                Page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                break;
            case "resume":
                Page.controller.pause().resume();
                break;
            case "back":
                app.onBackPressed();
                break;
            case "wait":
                Page.await("\u0000", (long) (Double.parseDouble(rest) * 1000));
                break;
            default:
                bridgeCall(w[0], rest);
        }
        Page.await("\u0000", 300);
        show();
    }

    /** Calls a Bridge method by name; the words convert to its parameters, the last takes the rest. */
    private void bridgeCall(String name, String rest) throws Exception {
        for (Method m : MainActivity.Bridge.class.getDeclaredMethods()) {
            if (!m.getName().equals(name) || !java.lang.reflect.Modifier.isPublic(m.getModifiers())) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean withCallback = m.getReturnType() == void.class && types.length > 0
                    && types[types.length - 1] == String.class && !name.equals("openUrl")
                    && !name.equals("share");
            int typed = types.length - (withCallback ? 1 : 0);
            String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+", Math.max(typed, 1));
            Object[] args = new Object[types.length];
            for (int i = 0; i < typed; i++) {
                String v = i < words.length ? words[i] : "";
                args[i] = types[i] == int.class ? Integer.parseInt(v) : types[i] == boolean.class
                        ? Boolean.parseBoolean(v) : types[i] == double.class ? Double.parseDouble(v) : v;
            }
            String cb = "cb" + (++calls);
            if (withCallback) args[types.length - 1] = cb;
            Object r = m.invoke(Page.bridge(app), args);
            if (r != null) System.out.println("  = " + r);
            String answer = withCallback ? Page.await("KC._done(\"" + cb + "\"", 30000)
                    : name.equals("checkUpdateNow") ? Page.await("KC.onUpdateCheck", 60000) : null;
            if (answer != null) System.out.println("  page: " + answer);
            return;
        }
        System.out.println("  нет такого вызова");
    }

    private void show() {
        synchronized (Page.scripts) {
            for (String s : Page.scripts) System.out.println("  page: " + s);
            Page.scripts.clear();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  intent: " + i.getAction() + (i.getComponent() != null
                    ? " " + i.getComponent().getShortClassName() : "") + (i.getData() != null ? " " + i.getData() : "")
                    + (inner != null ? " → " + inner.getAction() + " " + inner.getStringExtra(Intent.EXTRA_TEXT) : ""));
        }
    }
}

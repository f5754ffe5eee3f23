/*
 * One test per job of the app, run as the page runs it: MainActivity starts from the real manifest
 * and assets, the test calls MainActivity.Bridge and reads the answers the app sends to the page,
 * against the stand-in control server started here.
 */
package ru.zaldaza.kidcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ControlServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class JobsTest {
    private ControlServer server;
    private MainActivity app;
    private int calls;

    @Before
    public void startServer() throws Exception {
        server = new ControlServer(0);
        Endpoints.reset();
    }

    @After
    public void stopServer() { server.stop(); }

    /** Calls a bridge method as the page does, with a callback id, and returns its answer. */
    private JSONObject call(String name, Object... args) throws Exception {
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = "cb" + (++calls);
        for (Method m : MainActivity.Bridge.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == all.length) {
                m.invoke(Page.bridge(app), all);
                return Page.done("cb" + calls);
            }
        }
        throw new AssertionError(name);
    }

    private MainActivity.Bridge bridge() { return Page.bridge(app); }

    private static String after(String text, String label) {
        return text.substring(text.indexOf(label) + label.length()).split("\n")[0].trim();
    }

    private void loginByShareLink() throws Exception {
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(call("login", after(server.console("share"), "Ссылка:")).getBoolean("ok"));
    }

    /** Pairs this phone with the PC through the code's link, approved at the PC's console. */
    private void pair() throws Exception {
        String link = after(server.console("code"), "Ссылка:");
        app = Page.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, bridge().takeDeepLink());
        assertEquals("", bridge().takeDeepLink());
        assertEquals("pending", call("pairStart", link, bridge().deviceName()).getString("state"));
        assertEquals("pending", call("pairPoll").getString("state"));
        assertTrue(server.console("approve").startsWith("Подключён"));
        assertTrue(call("pairPoll").getBoolean("paired"));
        assertTrue(bridge().isV2());
    }

    @Test
    public void startLoadsThePageAndBackAsksIt() {
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        WebView web = (WebView) ((android.view.ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(bridge().hasLink());
        assertEquals("", bridge().host());
        assertEquals("1.1.4", bridge().version());
        Page.back = "true";
        app.onBackPressed();
        assertFalse(app.isFinishing());
        Page.back = "false";
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void loginWithPastedLinkKeepsItUntilLogout() throws Exception {
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        assertEquals("bad_link", call("login", "https://host.example/x/1").getString("error"));
        String link = after(server.console("share"), "Ссылка:");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "Ссылка: " + link));
        assertTrue(call("login", bridge().clipboard()).getBoolean("ok"));
        assertEquals("127.0.0.1", bridge().host());
        assertFalse(bridge().isV2());

        app = Page.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(bridge().hasLink());
        bridge().logout();
        assertNull(new SecureStore(app).loadLink());
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        assertFalse(bridge().hasLink());
    }

    @Test
    public void commandsChangeThePcAndStatusShowsThem() throws Exception {
        loginByShareLink();
        assertFalse(call("status").getBoolean("locked"));
        assertTrue(call("lock").getBoolean("locked"));
        assertFalse(call("unlock").getBoolean("locked"));
        assertEquals(30, call("add", 30).getInt("minutes"));
        assertEquals("bad_minutes", call("add", 4).getString("error"));
        assertEquals("bad_minutes", call("add", 241).getString("error"));
        assertTrue(call("browsers", false).getBoolean("browsersBlocked"));
        assertFalse(call("browsers", true).getBoolean("browsersBlocked"));
        assertTrue(call("updatePc").getBoolean("ok"));
        Page.controller.pause().resume();
        assertNotNull(Page.await("KC.onResume()", 2000));
        assertTrue(server.console("state").contains("update"));
    }

    @Test
    public void scheduleIsSavedOnlyOverTheCurrentVersion() throws Exception {
        loginByShareLink();
        long version = call("status").getJSONObject("schedule").getLong("version");
        String rules = "{\"mon\":{\"from\":\"08:00\",\"to\":\"21:00\",\"limit\":120}}";
        JSONObject saved = call("saveSchedule", rules, (double) version);
        assertTrue(saved.getLong("version") > version);
        assertEquals(120, call("status").getJSONObject("schedule").getJSONObject("rules")
                .getJSONObject("mon").getInt("limit"));
        assertEquals("conflict", call("saveSchedule", "{}", (double) version).getString("error"));
        assertEquals("bad_rules", call("saveSchedule", "[]", (double) saved.getLong("version")).getString("error"));
    }

    @Test
    public void pairingByDeepLinkStoresTheToken() throws Exception {
        pair();
        assertTrue(new SecureStore(app).loadLink().startsWith("v2 " + server.base()));
        assertFalse(call("status").getBoolean("locked"));
        assertTrue(call("lock").getBoolean("locked"));
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(bridge().isV2());
        Page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kidcontrol://pair?c=X")));
        assertNotNull(Page.await("KC.onDeepLink()", 2000));
    }

    @Test
    public void deniedOrCancelledPairingLogsNothingIn() throws Exception {
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        String code = after(server.console("code"), "Код:");
        String typed = "http://127.0.0.1:" + server.port() + "/p#" + code.toLowerCase();
        assertEquals("pending", call("pairStart", typed, "Мама").getString("state"));
        server.console("deny");
        assertEquals("denied", call("pairPoll").getString("state"));
        assertFalse(bridge().hasLink());
        bridge().pairCancel();
        assertEquals("no_pending", call("pairPoll").getString("error"));
        assertEquals("bad_code", call("pairStart", "K7QM-4TZ9", "Мама").getString("error"));
    }

    @Test
    public void scannerReturnsTheQrTextOrManualToThePage() throws Exception {
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        bridge().scan();
        Page.await("\u0000", 100);
        Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        ScanActivity denied = org.robolectric.Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        denied.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(shadowOf(denied).getResultIntent().getBooleanExtra("manual", false));
        shadowOf(app.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ScanActivity scanner = org.robolectric.Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(scanner, "camera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        String text = "kidcontrol://pair?c=K7QM4TZ9X2HD&h=127.0.0.1:8765";
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < size.height && qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertNotNull(Page.await("KC.onScan(" + JSONObject.quote(text) + ",false)", 2000));

        scanner = org.robolectric.Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup)
                ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(app).receiveResult(scan, Activity.RESULT_CANCELED, shadowOf(scanner).getResultIntent());
        assertNotNull(Page.await("KC.onScan(\"\",true)", 2000));
    }

    @Test
    public void familyInviteRenameRevokeAndTelegram() throws Exception {
        pair();
        JSONObject me = call("me");
        assertEquals(1, me.getJSONArray("parents").length());
        assertEquals(me.getString("me"), me.getJSONArray("parents").getJSONObject(0).getString("id"));

        JSONObject invite = call("invite");
        assertTrue(invite.getString("qr").startsWith("<svg"));
        bridge().share(invite.getString("url"));
        Page.await("\u0000", 100);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(invite.getString("url"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
        ApiClient.PairCode pc = ApiClient.parsePairInput(invite.getString("url"));
        new ApiClient(pc.base, null).claim(pc.code, "Папа", ApiClient.sha256hex(ApiClient.newSecret()));
        assertEquals("Папа", call("pairState", invite.getString("id")).getString("name"));
        assertTrue(call("decide", invite.getString("id"), true).getBoolean("ok"));
        assertEquals("not_pending", call("decide", invite.getString("id"), false).getString("error"));
        JSONObject second = call("me").getJSONArray("parents").getJSONObject(1);
        assertTrue(call("rename", second.getString("id"), "Дедушка").getBoolean("ok"));
        assertEquals("Дедушка", call("me").getJSONArray("parents").getJSONObject(1).getString("name"));
        assertTrue(call("revoke", second.getString("id")).getBoolean("ok"));
        assertEquals(1, call("me").getJSONArray("parents").length());

        JSONObject tg = call("tgLink");
        bridge().openUrl("https://evil.example/");
        bridge().openUrl(tg.getString("url"));
        Page.await("\u0000", 100);
        assertEquals(Uri.parse(tg.getString("url")), shadowOf(app).getNextStartedActivity().getData());
        assertNull(shadowOf(app).getNextStartedActivity());
        server.console("chat " + tg.getString("code") + " Семья");
        server.console("chat " + call("tgLink").getString("code"));
        String chat = call("me").getJSONArray("chats").getJSONObject(0).getString("id");
        assertTrue(call("tgUnlink", chat).getBoolean("ok"));
        assertEquals(1, call("me").getJSONArray("chats").length());
        assertTrue(call("tgUnlink", "").getBoolean("ok"));
        assertEquals(0, call("me").getJSONArray("chats").length());
    }

    /** An APK built as the build builds the app's, with another version and, if given, package. */
    private File apk(String version, String otherPackage) throws Exception {
        File out = File.createTempFile("KidControl", ".apk");
        String cmd = "aapt package -f --replace-version -M src/main/AndroidManifest.xml -A src/main/assets -I "
                + System.getProperty("framework.res") + " --version-name " + version + " --version-code "
                + version.replace(".", "0") + (otherPackage != null ? " --rename-manifest-package " + otherPackage : "")
                + " -F " + out;
        assertEquals(0, new ProcessBuilder(cmd.split(" ")).inheritIO().start().waitFor());
        return out;
    }

    private String checkNow() {
        bridge().checkUpdateNow();
        String s = Page.await("KC.onUpdateCheck(", 60000);
        return s.substring(s.indexOf('(') + 2, s.lastIndexOf('"'));
    }

    @Test
    public void updateIsDownloadedCheckedAndInstalled() throws Exception {
        app = Page.start(new Intent(Intent.ACTION_MAIN));
        assertEquals("offline", checkNow());
        loginByShareLink();
        assertEquals("latest", checkNow());
        File apk = apk("1.1.5", null);
        server.console("publish 1.1.5 " + apk + " Новое");
        assertEquals("ready", checkNow());
        assertNotNull(Page.await("KC.onUpdate()", 2000));
        JSONObject info = new JSONObject(bridge().updateInfo());
        assertEquals("1.1.5", info.getString("ver"));
        assertEquals("Новое", info.getString("notes"));
        server.stop();
        assertEquals("offline", checkNow());
        assertTrue(new JSONObject(bridge().updateInfo()).getBoolean("ready"));

        assertEquals("perm", bridge().installUpdate());
        Page.await("\u0000", 100);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("ok", bridge().installUpdate());
        Page.await("\u0000", 100);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(ApkProvider.uriFor("KidControl-1.1.5.apk"), install.getData());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void updateOfAnotherPackageOrOlderVersionFails() throws Exception {
        loginByShareLink();
        server.console("publish 1.1.6 " + apk("1.1.6", "org.other.app"));
        assertEquals("failed", checkNow());
        assertEquals(0, ApkProvider.dir(app).list().length);
        assertEquals("none", bridge().installUpdate());
        server.console("publish 1.1.7 " + apk("1.1.3", null));
        assertEquals("failed", checkNow());
        assertEquals(0, ApkProvider.dir(app).list().length);
    }
}

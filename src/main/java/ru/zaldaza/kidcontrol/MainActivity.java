/*
 * Hosts a local web interface in a WebView and does all server work natively. The page calls
 * methods on the Bridge object, exposed to it as "Android", and passes a callback id with each
 * call. Network work runs on the io pool, and deliver hands the JSON result back on the main
 * thread through KC._done. State shared between the bridge, io, upd and main threads lives in
 * volatile fields: api is the current client and stays null until login or pairing, pending holds
 * the pairing in progress, and deepLink and the upd* fields hold link and update state. Pairing is
 * pairStart followed by repeated pairPoll until afterPair sees approval and stores the token.
 */
package ru.zaldaza.kidcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Тонкая оболочка: показывает веб-интерфейс из assets.
 * Весь диалог с сервером идёт нативно ({@link ApiClient} в фоновых потоках);
 * страница получает лишь JSON-ответ через evaluateJavascript.
 */
public class MainActivity extends Activity {

    /**
     * The only page ever loaded; LocalOnly lets navigation proceed only under this asset folder.
     */
    private static final String START = "file:///android_asset/www/index.html";
    /**
     * Matched in onActivityResult to route the ScanActivity result back to the page.
     */
    private static final int REQ_SCAN = 11;

    /** Незавершённое сопряжение: код/адрес, секрет телефона и его хеш на сервере. */
    private static final class Pending {
        /**
         * Fields are fixed at construction; th is hashed once from secret, so claim and poll send
         * only the hash, while secret stays in memory until afterPair puts it into the token.
         */
        final ApiClient.PairCode pc;
        final String secret;
        final String th;
        final String name;
        Pending(ApiClient.PairCode pc, String secret, String name) {
            this.pc = pc; this.secret = secret; this.th = ApiClient.sha256hex(secret); this.name = name;
        }
    }

    private SecureStore store;
    private WebView web;
    /** Основной поток (из background-потоков сюда отдаём ответы сервера). */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Фоновые потоки для сетевых запросов — НЕ основной. */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /** Отдельный поток для проверки и скачивания обновления, чтобы не занимать io. */
    private final ExecutorService upd = Executors.newSingleThreadExecutor();
    /**
     * Written from io threads (doLogin, afterPair) and the bridge thread (logout); async takes a
     * snapshot, so a call in flight keeps its client even if logout clears this.
     */
    private volatile ApiClient api;
    /**
     * Time in milliseconds of the last started check; it starts at 0, so the first unforced check
     * always passes the hourly gate.
     */
    private long updCheckedAt;
    /** Пользователь сам нажал «Проверить обновление» — итог нужно показать. */
    private volatile boolean updReport;
    /**
     * Set before a check is queued and cleared in that task's finally, or when queuing fails, so
     * at most one check runs at a time.
     */
    private volatile boolean updBusy;
    /**
     * Set by takeIntent and consumed once by takeDeepLink, which clears it.
     */
    private volatile String deepLink;

    /**
     * Version of an APK that was downloaded and passed archiveOk; empty means nothing is ready,
     * and updateInfo and installUpdate derive their state from it.
     */
    private volatile String updVer = "";
    private volatile String updNotes = "";
    /**
     * Replaced by each pairStart and cleared by pairCancel or by a successful afterPair for the
     * same object.
     */
    private volatile Pending pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bar colours match the page background; the light flags make the system icons dark so
        // they stay visible on these pale colours.
        getWindow().setStatusBarColor(0xFFF4F6FB);
        getWindow().setNavigationBarColor(0xFFF7F8FC);
        int flags = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // The store must exist before the saved link is read and before any bridge call such as
        // logout can reach it.
        store = new SecureStore(this);
        // Список адресов из кэша прошлой проверки, сверяется с ключом подписи.
        Endpoints.restore(
            getSharedPreferences("kc_endpoints", MODE_PRIVATE).getString("dir", null),
            Updater.DIR_KEY
        );
        // Сохранённую ссылку загружаем локально; негодную стираем.
        String saved = store.loadLink();
        // With no saved link, api stays null and hasLink tells the page to ask for a login.
        if (saved != null) {
            try {
                api = ApiClient.fromStore(saved);
            } catch (ApiClient.BadLink e) {
                // An unparsable saved link is erased so the next launch does not fail on it again.
                store.clear();
            }
        }
        // Ссылка kidcontrol://pair, с которой запустили приложение. Отдаём её
        // веб-интерфейсу, когда тот загрузится, — он сам начнёт сопряжение.
        takeIntent(getIntent());

        // Created after api is restored, so the page's first hasLink call already sees the stored
        // login.
        web = new WebView(this);
        web.setBackgroundColor(0xFFF4F6FB);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The asset page still loads, because android_asset URLs are served even with file access
        // off.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSupportZoom(false);
        s.setTextZoom(100);
        s.setMediaPlaybackRequiresUserGesture(true);

        // Chrome turns the page's alert and confirm calls into native dialogs; LocalOnly blocks
        // every URL outside the bundle.
        web.setWebChromeClient(new Chrome(this));
        web.setWebViewClient(new LocalOnly());

        // Мост доступен ТОЛЬКО локальной странице из assets (LocalOnly этого
        // и требует), JS с посторонней страницы его не дёрнет.
        web.addJavascriptInterface(new Bridge(this), "Android");

        // The page is loaded last, once the bridge and clients are in place, so its startup code
        // can call Android at once.
        setContentView(web);
        web.loadUrl(START);
    }

    // ─── Глубокая ссылка kidcontrol://pair ──────────────────────────────

    private void takeIntent(Intent it) {
        Uri d = it == null ? null : it.getData();
        if (d != null && "kidcontrol".equals(d.getScheme()) && "pair".equals(d.getHost())) {
            deepLink = d.toString();
        }
    }

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        takeIntent(it);
        // When the activity is already running, the page is only nudged; it then fetches the link
        // itself through takeDeepLink.
        if (deepLink != null && web != null) {
            web.evaluateJavascript("window.KC&&KC.onDeepLink&&KC.onDeepLink()", null);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_SCAN && web != null) {
            // A cancelled or empty scan becomes an empty string, while manual is still read from
            // any returned data.
            String text = (res == RESULT_OK && data != null) ? data.getStringExtra("text") : null;
            boolean manual = data != null && data.getBooleanExtra("manual", false);
            String json = text == null ? "" : text;
            // JSONObject.quote escapes quotes and backslashes, so for example a"b arrives as the
            // single JS string "a\"b".
            web.evaluateJavascript("window.KC&&KC.onScan(" + JSONObject.quote(json) + "," + manual + ")", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Вернулись в приложение — сообщаем веб-интерфейсу и проверяем обновление.
        if (web != null) web.evaluateJavascript("window.KC&&KC.onResume&&KC.onResume()", null);
        // An unforced check is throttled to once an hour, so frequent resumes cost no extra
        // requests.
        checkUpdate(false);
    }

    @Override
    public void onBackPressed() {
        // The callback value comes JSON-encoded, so only the text "true" (the page handled back)
        // suppresses the default; a missing KC yields false and the activity closes as usual.
        web.evaluateJavascript("window.KC?KC.back():false", v -> {
            if (!"true".equals(v)) MainActivity.super.onBackPressed();
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts running requests; the bridge is removed before destroy so the
        // page can no longer reach the activity.
        io.shutdownNow();
        upd.shutdownNow();
        if (web != null) {
            web.removeJavascriptInterface("Android");
            web.destroy();
        }
        super.onDestroy();
    }

    // ─── Обратный вызов страницы ───────────────────────────────────────

    /** Отдать результат странице: KC._done(callbackId, jsonString). Любой поток. */
    private void deliver(String callbackId, String json) {
        // evaluateJavascript must run on the main thread, so results from any thread are posted
        // here; both arguments are quoted into JS string literals.
        ui.post(() -> {
            if (web != null) {
                web.evaluateJavascript(
                    "KC._done(" + JSONObject.quote(callbackId) + "," + JSONObject.quote(json) + ")",
                    null
                );
            }
        });
    }

    /** Выполнить сетевой вызов в фоне и отдать его результат странице. */
    private interface Call { String run(ApiClient a); }

    private void async(final String callbackId, final Call call) {
        // The client is captured once so the whole call uses the same login; with none, the page
        // gets a no_link error without touching the network.
        final ApiClient a = api;
        if (a == null) {
            deliver(callbackId, ApiClient.error("no_link", "Нужно войти по ссылке из бота."));
            return;
        }
        io.execute(() -> deliver(callbackId, call.run(a)));
    }

    // ─── Диалоги window.confirm / window.alert страницы ─────────────────

    void showConfirm(String message, JsResult result) {
        // Dismissing the dialog counts as cancel, so the JsResult always gets exactly one answer
        // and the page's confirm() returns false.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("Да", (d, w) -> result.confirm())
            .setNegativeButton("Отмена", (d, w) -> result.cancel())
            .setOnCancelListener(d -> result.cancel())
            .show();
    }

    void showAlert(String message, JsResult result) {
        // An alert has no negative choice, so dismissal also confirms and releases the waiting
        // page.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", (d, w) -> result.confirm())
            .setOnCancelListener(d -> result.confirm())
            .show();
    }

    // ─── Вход по ссылке ─────────────────────────────────────────────────

    /** Проверить ссылку на сервере и, если она рабочая, сохранить. */
    void doLogin(final ApiClient.Link link, final String callbackId) {
        io.execute(() -> {
            // The new link is tried with a status call before anything is saved, so a failed login
            // leaves the old api and stored link untouched.
            ApiClient candidate = new ApiClient(link);
            String resp = candidate.status();
            // Success is a plain prefix test, so the server's reply must begin exactly with
            // {"ok":true; any other reply is passed to the page unchanged.
            boolean ok = resp.startsWith("{\"ok\":true");
            if (ok) {
                try {
                    // The link is saved before api is switched; if saving throws, api keeps its
                    // old value and the page gets a store error instead of the server reply.
                    store.saveLink(link.url());
                    api = candidate;
                } catch (Exception e) {
                    resp = ApiClient.error("store", "Не удалось сохранить ссылку на телефоне.");
                }
            }
            deliver(callbackId, resp);
        });
    }

    // ─── Версия и автообновление ────────────────────────────────────────

    String currentVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Fallback used as the current version in Updater.newer comparisons and shown to the
            // page.
            return "0";
        }
    }

    /**
     * Used by onResume and the bridge; the user is shown a result only through the two-argument
     * form with report set.
     */
    void checkUpdate(boolean force) { checkUpdate(force, false); }

    /**
     * @param report показать пользователю итог проверки (нажал кнопку).
     */
    void checkUpdate(boolean force, boolean report) {
        long now = System.currentTimeMillis();
        // The report flag is latched before the busy test; if a check is already running, its
        // finally then reports the outcome, so a button press during a background check is still
        // answered.
        if (report) updReport = true;
        // Не чаще раза в час, если проверку не запросили явно.
        if (updBusy || (!force && now - updCheckedAt < 3_600_000L)) {
            return;
        }
        updBusy = true;
        updCheckedAt = now;
        try {
            upd.execute(() -> {
                // Final values are offline, latest, failed or ready; it stays offline unless a
                // later step changes it.
                String result = "offline";
                try {
                    // Обновить список адресов и закэшировать его.
                    String d = Updater.fetchDirectory();
                    // The directory is cached under "dir" in kc_endpoints, where onCreate's
                    // Endpoints.restore reads it on the next launch; a null result keeps the old
                    // cache.
                    if (d != null) {
                        getSharedPreferences("kc_endpoints", MODE_PRIVATE)
                            .edit().putString("dir", d).apply();
                    }

                    ApiClient a = api;
                    // Without a login, the manifest is fetched from the fixed default base.
                    String base = a != null ? a.base() : "https://server.example";
                    String cur = currentVersion();
                    Updater.Manifest m = Updater.fetch(base);
                    // Сервер ответил — «актуально»; иначе остаётся «offline».
                    result = Updater.lastReached ? "latest" : "offline";
                    // Only a strictly newer manifest version starts a download; until that
                    // download and archiveOk both pass, the result is failed.
                    if (m != null && Updater.newer(m.ver, cur)) {
                        result = "failed";
                        // The version is part of the file name; installUpdate rebuilds the same
                        // name from updVer to find the file.
                        File out = new File(ApkProvider.dir(this), "KidControl-" + m.ver + ".apk");
                        if (Updater.download(m, out) && archiveOk(out, cur)) {
                            updVer = m.ver;
                            updNotes = m.notes != null ? m.notes : "";
                            result = "ready";
                            ui.post(() -> {
                                if (web != null) web.evaluateJavascript(
                                    "window.KC&&KC.onUpdate&&KC.onUpdate()", null);
                            });
                        } else {
                            // A rejected or partial file is removed so installUpdate can never
                            // pick it up.
                            out.delete();
                        }
                    } else if (m != null) {
                        // The server's manifest is not newer, so any ready state is dropped and
                        // every stored APK is deleted; without a manifest a ready update stays.
                        updVer = "";
                        File[] old = ApkProvider.dir(this).listFiles();
                        if (old != null) for (File f : old) f.delete();
                    }
                } catch (RuntimeException e) {
                    // Any runtime failure in fetching, downloading or file handling is reported as
                    // failed.
                    result = "failed";
                } finally {
                    // Cleared before reporting so that a new check can start while the result is
                    // posted; r is a final copy for the lambda.
                    updBusy = false;
                    if (updReport) {
                        updReport = false;
                        String r = result;
                        ui.post(() -> {
                            if (web != null) web.evaluateJavascript(
                                "window.KC&&KC.onUpdateCheck&&KC.onUpdateCheck("
                                    + JSONObject.quote(r) + ")", null);
                        });
                    }
                }
            });
        } catch (RuntimeException e) {
            // очередь остановлена при закрытии
            updBusy = false;
            // Both flags are reset so that no check stays marked as running and no report stays
            // pending.
            updReport = false;
        }
    }

    /** Годится ли скачанный APK: тот же пакет и версия новее нынешней. */
    private boolean archiveOk(File apk, String cur) {
        // The downloaded file is checked on its own, independently of the manifest: it must
        // declare this app's package and a versionName newer than the current one; parse errors
        // count as rejection.
        try {
            android.content.pm.PackageInfo pi =
                getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            return pi != null
                && getPackageName().equals(pi.packageName)
                && pi.versionName != null
                && Updater.newer(pi.versionName, cur);
        } catch (Exception e) {
            return false;
        }
    }

    String updateInfo() {
        try {
            JSONObject o = new JSONObject();
            // ready is derived only from updVer being non-empty.
            o.put("ready", !updVer.isEmpty());
            o.put("ver", updVer);
            o.put("notes", updNotes);
            o.put("current", currentVersion());
            return o.toString();
        } catch (Exception e) { return "{\"ready\":false}"; }
    }

    /** @return none | perm | ok */
    String installUpdate() {
        // updVer is read once, so a concurrent check cannot change the version between the test
        // and the file lookup.
        String ver = updVer;
        if (ver.isEmpty()) return "none";
        File f = new File(ApkProvider.dir(this), "KidControl-" + ver + ".apk");
        // A file removed since the download clears the ready state, so the page then sees none.
        if (!f.isFile()) { updVer = ""; return "none"; }

        // On API 26+ the unknown-sources setting is opened and perm is returned; the page is
        // expected to call again after the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            ui.post(() -> startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName()))));
            return "perm";
        }
        // Bridge calls arrive off the main thread, so the installer is started through ui; the
        // read grant lets the installer open the ApkProvider URI.
        ui.post(() -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(ApkProvider.uriFor(f.getName()),
                "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        });
        return "ok";
    }

    // ─── Сопряжение: шаг 1 — отправить запрос ───────────────────────────

    /** Нажали «подключиться» с вводом: разобрать код и отправить запрос. */
    void pairStart(String raw, String deviceName, String callbackId) {
        ApiClient.PairCode pc;
        try {
            // Input the parser rejects is reported as bad_code with the parser's message, and
            // nothing is sent.
            pc = ApiClient.parsePairInput(raw);
        } catch (ApiClient.BadLink e) {
            deliver(callbackId, ApiClient.error("bad_code", e.getMessage()));
            return;
        }
        // Each attempt gets a fresh secret and replaces pending, so polling always follows the
        // latest attempt.
        Pending pd = new Pending(pc, ApiClient.newSecret(), deviceName);
        pending = pd;
        io.execute(() -> {
            // The phone has no token yet, so the claim goes out unauthenticated to the base taken
            // from the code.
            ApiClient probe = new ApiClient(pc.base, null); // /claim без привязки
            String resp = probe.claim(pc.code, pd.name, pd.th);
            // An immediate approval is handled here the same way as a later one found by pairPoll.
            deliver(callbackId, afterPair(pd, resp));
        });
    }

    // ─── Сопряжение: шаг 2 — опрашивать решение родителя ────────────────

    /** Один опрос: принял ли родитель решение. */
    void pairPoll(String callbackId) {
        // The attempt is captured once, so a pairCancel or a new pairStart during the request does
        // not change which secret is used.
        final Pending pd = pending;
        if (pd == null) {
            deliver(callbackId, ApiClient.error("no_pending", "Подключение не начато"));
            return;
        }
        io.execute(() -> {
            // Polling is also unauthenticated; the server matches the attempt by code and the hash
            // th.
            ApiClient probe = new ApiClient(pd.pc.base, null); // /pair_poll без привязки
            String resp = probe.poll(pd.pc.code, pd.th);
            deliver(callbackId, afterPair(pd, resp));
        });
    }

    /**
     * Общий разбор ответа сопряжения. При approved — вход сохраняется на телефоне;
     * дополняем ответ признаком {@code paired:true}. Иначе ответ возвращается как есть.
     */
    private String afterPair(Pending pd, String resp) {
        try {
            JSONObject j = new JSONObject(resp);
            // Any reply that is not ok with state approved, including errors, goes back to the
            // page unchanged so it can keep polling or show the error.
            if (!j.optBoolean("ok") || !"approved".equals(j.optString("state"))) {
                return resp; // ещё не одобрено
            }
            String fid = j.getString("fid");
            String pid = j.getString("pid");
            // Example: fid f1, pid p2 and secret S give kcp1.f1.p2.S; the secret comes from the
            // phone and never from the reply.
            String token = "kcp1." + fid + "." + pid + "." + pd.secret;
            if (!ApiClient.isToken(token)) {
                return ApiClient.error("bad_token", "Сервер вернул неверные данные");
            }
            ApiClient cand = new ApiClient(pd.pc.base, token);
            // The new token is proven with a status call before it is saved; a failing status
            // reply is returned and nothing is stored.
            String st = cand.status();
            if (!new JSONObject(st).optBoolean("ok")) return st;
            store.saveLink(cand.storeValue());
            api = cand;
            // Cleared only if no newer attempt or cancel has replaced it meanwhile.
            if (pending == pd) pending = null;
            // Сообщить серверу, что сопряжение завершено.
            String pairId = j.optString("id", "");
            // Completion is reported only when the reply carries an id.
            if (!pairId.isEmpty()) cand.pairDone(pairId);
            JSONObject r = new JSONObject(st);
            // The page recognises a finished pairing by paired:true added to the status reply.
            r.put("paired", true);
            return r.toString();
        } catch (Exception e) {
            // Malformed JSON, a missing fid or pid, or a failed save all end here.
            return ApiClient.error("client", "Не удалось сохранить подключение на телефоне");
        }
    }

    // ─── Вызовы, которым нужна сеть (в фоне, по тому же каналу) ─────────

    void invite(String callbackId) {
        async(callbackId, a -> {
            // On success an SVG QR code for the returned url is added; if that fails, the server
            // reply is returned as it is.
            String resp = a.invite();
            try {
                JSONObject j = new JSONObject(resp);
                if (j.optBoolean("ok")) {
                    j.put("qr", Qr.svg(j.getString("url")));
                    resp = j.toString();
                }
            } catch (Exception ignored) {}
            return resp;
        });
    }

    void openScanner() {
        // The result comes back through onActivityResult with REQ_SCAN.
        startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN);
    }

    /** Открыть только ссылку https://t.me/ — ничего больше. */
    void openTelegram(String url) {
        if (url == null || !url.startsWith("https://t.me/")) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }

    void share(String text) {
        // Opens the system share sheet with plain text.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, "Отправить ссылку"));
    }

    /**
     * Bridge methods arrive off the main thread, so actions that start activities are posted to
     * ui, while network commands go through async.
     */
    void op(String kind, String arg1, String arg2, boolean flag, String callbackId) {
        switch (kind) {
            case "scan": ui.post(this::openScanner); break;
            case "me": async(callbackId, ApiClient::me); break;
            case "pairState": async(callbackId, a -> a.pairState(arg1)); break;
            case "decide": async(callbackId, a -> a.decide(arg1, flag)); break;
            case "rename": async(callbackId, a -> a.renameParent(arg1, arg2)); break;
            case "revoke": async(callbackId, a -> a.revokeParent(arg1)); break;
            case "tgLink": async(callbackId, ApiClient::tgLink); break;
            // An empty or null id is passed as null.
            case "tgUnlink": async(callbackId, a -> a.tgUnlink(arg1 == null || arg1.isEmpty() ? null : arg1)); break;
            case "updatePc": async(callbackId, ApiClient::updatePc); break;
            case "openUrl": ui.post(() -> openTelegram(arg1)); break;
            case "share": ui.post(() -> share(arg1)); break;
            default:
                // An unknown kind without a callback id is dropped silently.
                if (callbackId != null) {
                    deliver(callbackId, ApiClient.error("client", "Неизвестная команда"));
                }
        }
    }

    void cmdStatus(String callbackId) { async(callbackId, ApiClient::status); }
    void cmdLock(String callbackId) { async(callbackId, ApiClient::lock); }
    void cmdUnlock(String callbackId) { async(callbackId, ApiClient::unlock); }
    /**
     * The minute count is passed as it came from the page.
     */
    void cmdAdd(int minutes, String callbackId) { async(callbackId, a -> a.addMinutes(minutes)); }
    void cmdBrowsers(boolean allow, String callbackId) {
        async(callbackId, a -> a.setBrowsersBlock(!allow));
    }
    void cmdSave(String schedule, long baseVersion, String callbackId) {
        // baseVersion has already been cut to whole units by Bridge.saveSchedule.
        async(callbackId, a -> a.saveSchedule(schedule, baseVersion));
    }

    // ─── Мост JavaScript → нативный код ────────────────────────────────

    /** Методы моста. Аргументы — примитивы/строки; JSON собирается тут. */
    static final class Bridge {
        /**
         * Holds the activity so that every bridge method can reach its state and commands.
         */
        private final MainActivity h;
        Bridge(MainActivity h) { this.h = h; }

        @JavascriptInterface
        public boolean hasLink() { return h.api != null; }

        @JavascriptInterface
        public String host() {
            ApiClient a = h.api;
            // Empty when not logged in; otherwise just the host part of the base address.
            return a == null ? "" : android.net.Uri.parse(a.base()).getHost();
        }

        /** Начать вход по ссылке (проверка на сервере — в фоне). */
        @JavascriptInterface
        public void login(String linkValue, String callbackId) {
            ApiClient.Link link;
            try {
                // Parse errors are answered at once as bad_link; a link that parses is checked on
                // the server in doLogin.
                link = ApiClient.parseLink(linkValue);
            } catch (ApiClient.BadLink e) {
                h.deliver(callbackId, ApiClient.error("bad_link", e.getMessage()));
                return;
            }
            h.doLogin(link, callbackId);
        }

        @JavascriptInterface
        public void logout() { h.store.clear(); h.api = null; }

        /** Текст из буфера обмена. */
        @JavascriptInterface
        public String clipboard() {
            ClipboardManager cm = (ClipboardManager) h.getSystemService(CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return "";
            ClipData cd = cm.getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return "";
            // coerceToText also turns a URI or intent item into text; no clip or an empty one
            // gives "".
            CharSequence ch = cd.getItemAt(0).coerceToText(h);
            return ch == null ? "" : ch.toString();
        }

        // ── Команды ─────────────────────────────────────────────────────────

        @JavascriptInterface
        public void status(String callbackId) { h.cmdStatus(callbackId); }

        @JavascriptInterface
        public void lock(String callbackId) { h.cmdLock(callbackId); }

        @JavascriptInterface
        public void unlock(String callbackId) { h.cmdUnlock(callbackId); }

        @JavascriptInterface
        public void add(int minutes, String callbackId) { h.cmdAdd(minutes, callbackId); }

        @JavascriptInterface
        public void browsers(boolean allow, String callbackId) {
            h.cmdBrowsers(allow, callbackId);
        }

        @JavascriptInterface
        public void saveSchedule(String specJson, double baseVersion, String callbackId) {
            // JS numbers reach Java as double here; the cast drops any fractional part.
            h.cmdSave(specJson, (long) baseVersion, callbackId);
        }

        // ── Обновление ──────────────────────────────────────────────────────

        @JavascriptInterface public String version() { return h.currentVersion(); }

        @JavascriptInterface public String updateInfo() { return h.updateInfo(); }

        @JavascriptInterface public String installUpdate() { return h.installUpdate(); }

        /**
         * Forced but silent: skips the hourly limit without reporting a result.
         */
        @JavascriptInterface public void checkUpdate() { h.checkUpdate(true); }

        /**
         * Forced and reported: the page gets KC.onUpdateCheck with the outcome.
         */
        @JavascriptInterface public void checkUpdateNow() { h.checkUpdate(true, true); }

        // ── Сопряжение и телефоны ───────────────────────────────────────────

        @JavascriptInterface public boolean isV2() {
            ApiClient a = h.api;
            // False when there is no login or when the client reports isLegacy.
            return a != null && !a.isLegacy();
        }


        @JavascriptInterface
        public String deviceName() {
            String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            String b = Build.MODEL == null ? "" : Build.MODEL;
            // The manufacturer is prefixed only when the model does not already start with it,
            // ignoring case: manufacturer "acme" with model "X1" gives "Acme X1", and with model
            // "Acme X1" stays "Acme X1"; an empty manufacturer leaves the model alone.
            String s = b.toLowerCase().startsWith(m.toLowerCase()) ? b : (m + " " + b);
            s = s.trim();
            // With both values empty, a fixed default name is returned.
            if (s.isEmpty()) return "Телефон";
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        @JavascriptInterface public String takeDeepLink() {
            // Returns the link once and clears it, so a page reload does not start pairing again.
            String d = h.deepLink; h.deepLink = null; return d == null ? "" : d;
        }

        /** Сканер QR — нативный экран. */
        @JavascriptInterface public void scan() { h.op("scan", null,null,false,null); }

        /** Отправить запрос на подключение. */
        @JavascriptInterface
        public void pairStart(String raw, String name, String callbackId) {
            h.pairStart(raw, name, callbackId);
        }

        /** Один опрос решения родителя. */
        @JavascriptInterface public void pairPoll(String callbackId) { h.pairPoll(callbackId); }

        /**
         * Later polls get no_pending, while a request already in flight still finishes with its
         * own captured attempt.
         */
        @JavascriptInterface public void pairCancel() { h.pending = null; }

        @JavascriptInterface public void me(String callbackId) { h.op("me", null,null,false,callbackId); }

        @JavascriptInterface public void invite(String callbackId) { h.invite(callbackId); }

        @JavascriptInterface public void pairState(String pairId, String callbackId) { h.op("pairState", pairId,null,false,callbackId); }

        @JavascriptInterface public void decide(String pairId, boolean approve, String callbackId) {
            h.op("decide", pairId,null,approve,callbackId);
        }

        @JavascriptInterface public void rename(String parentId, String name, String callbackId) {
            h.op("rename", parentId,name,false,callbackId);
        }

        @JavascriptInterface public void revoke(String parentId, String callbackId) { h.op("revoke", parentId,null,false,callbackId); }

        // ── Telegram ────────────────────────────────────────────────────────

        @JavascriptInterface public void tgLink(String callbackId) { h.op("tgLink", null,null,false,callbackId); }

        @JavascriptInterface public void tgUnlink(String chatId, String callbackId) { h.op("tgUnlink", chatId,null,false,callbackId); }

        // ── Обслуживание ────────────────────────────────────────────────────

        @JavascriptInterface public void updatePc(String callbackId) { h.op("updatePc", null,null,false,callbackId); }

        /**
         * Goes through openTelegram, which accepts only t.me links.
         */
        @JavascriptInterface public void openUrl(String url) { h.op("openUrl", url,null,false,null); }

        /**
         * The chooser is started on the main thread through op.
         */
        @JavascriptInterface public void share(String text) { h.op("share", text,null,false,null); }
    }

    // ─── WebViewClient / ChromeClient ──────────────────────────────────

    /** Только бандл приложения. Любой прочий адрес не открывается. */
    static final class LocalOnly extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Returning true cancels navigation, so any link outside the bundle is not opened here
            // and has to go through openUrl.
            String url = req.getUrl().toString();
            return !url.startsWith("file:///android_asset/www/");
        }
    }

    /** Диалоги через нативные AlertDialog. */
    static final class Chrome extends WebChromeClient {
        private final MainActivity h;
        Chrome(MainActivity h) { this.h = h; }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Returning true means the app owns the dialog and must resolve the JsResult, which
            // showConfirm always does.
            h.showConfirm(message, result);
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Same rule as confirm: showAlert resolves the result on every path.
            h.showAlert(message, result);
            return true;
        }
    }
}

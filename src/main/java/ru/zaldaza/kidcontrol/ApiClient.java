/*
 * Builds and sends JSON requests to a control API, and parses the links, codes and stored values
 * that users paste or the app saved. Each client is fixed in one of two modes when it is built: a
 * token client (token set, link null) sends a bearer header and calls /api/v2 paths; a share-link
 * client (link set, token null) puts the link id into /api/app and /api/s paths. Every network
 * call goes through request, which takes candidate hosts for the base from Endpoints and tries
 * them in order through requestOnce. It moves to the next host only when a host gave no JSON
 * object or could not be reached. Callers get a string back: either the server's JSON object body
 * or an envelope built by error. Static helpers parse pasted links and pairing input, normalize
 * codes, and produce secrets, hashes and quoted JSON strings.
 */
package ru.zaldaza.kidcontrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client for the control API. A token client sends
 * `Authorization: Bearer kcp1.<deviceId>.<ownerId>.<secret>`; a legacy client
 * addresses the share link's id. Every response is returned as a JSON string:
 * the server's own object body, or a synthetic error
 * (`{"ok":false,"error":"code","message":"…"}`) when no such body arrived.
 * Inputs are validated here before the network.
 */
public final class ApiClient {
    /**
     * Base used for pairing when a typed code or a kidcontrol: link carries no usable host.
     */
    public static final String DEFAULT_BASE = "https://pair.example";
    /** Older relay, kept so old saved connections still resolve. */
    public static final String LEGACY_BASE = "https://relay.example";
    /**
     * 1 MiB, the same byte count that readAll checks before it throws TooBig.
     */
    static final int MAX_RESPONSE = 1048576;
    public static final String USER_AGENT = "KidControl-Android/1.1.4";
    /** Shown when the app cannot reach its API and has found no working server. */
    public static final String OFFLINE_MESSAGE = "Не удаётся связаться с сервером KidControl. "
            + "Проверьте, что на телефоне есть интернет. "
            + "Если интернет есть — сервер сейчас недоступен у вашего провайдера; "
            + "приложение само пробует запасной адрес. Потяните экран вниз, чтобы повторить.";

    /** Crockford base32 minus I L O U, 12 characters. */
    private static final Pattern CODE_RE = Pattern.compile("^[0-9A-HJKMNP-TV-Z]{12}$");
    /** Device token: kcp1.<id>.<parent id>.<secret>. */
    private static final Pattern TOKEN_RE = Pattern.compile(
            "^kcp1\\.[A-Za-z0-9_-]{22,64}\\.p_[0-9a-z]{10}\\.[A-Za-z0-9_-]{32,64}$");
    /** One-time pairing id: 32 lowercase hex. */
    private static final Pattern ID32_RE = Pattern.compile("^[0-9a-f]{32}$");
    /** Parent id: p_ followed by 10 chars of [0-9a-z]. */
    private static final Pattern PID_RE = Pattern.compile("^p_[0-9a-z]{10}$");
    /** Share-link id in {base}/s/{id}. */
    private static final Pattern ID_RE = Pattern.compile("^[A-Za-z0-9_-]{22,64}$");
    private static final Pattern LINK_RE = Pattern.compile("(https?://[^\\s<>\"']+)");

    /**
     * A parsed, validated connection URL: the API host plus the share-link id.
     * Parsed from the owner's pasted «Расписание онлайн» link, which must look
     * like {base}/s/{id}.
     */
    public static final class Link {
        /**
         * API origin only: scheme, lowercased host and an explicit port, with no path.
         */
        public final String base;
        /**
         * The share-link id from the /s/ segment, checked against ID_RE. A share-link client sends
         * no header, so this id in the request path is the only thing that identifies it.
         */
        public final String secret;

        Link(String base, String secret) {
            this.base = base;
            this.secret = secret;
        }

        /** Canonical connection URL — what the app saves and shows back. */
        public String url() {
            return base + "/s/" + secret;
        }
    }

    /** A user-facing parse failure. The message is safe to show on screen. */
    public static final class BadLink extends Exception {
        BadLink(String message) {
            super(message);
        }
    }

    private final String base;
    private final String token;        // device token; null for the legacy
                                       // share-link client
    private final Link link;           // legacy context; null for token clients
    /**
     * Timeouts apply to each attempt. Because request may try several hosts, one call can wait
     * this long once for every candidate.
     */
    private int connectTimeoutMs = 10000;
    private int readTimeoutMs = 15000;

    /** Token-authenticated context. */
    public ApiClient(String base, String token) {
        // Base and token are stored unchecked; only fromStore tests them against isToken and the
        // scheme rule.
        this.base = base;
        this.token = token;
        this.link = null;
    }

    /** Legacy public-share context built from a parsed link. */
    public ApiClient(Link link) {
        this.link = link;
        // The base comes from the link, so a null link throws NullPointerException here.
        this.base = link.base;
        this.token = null;
    }

    public Link link() { return link; }
    public String base() { return base; }
    public boolean isLegacy() { return link != null; }

    /**
     * The value persisted for this connection: the share link for a legacy
     * client, otherwise `v2 <base> <token>`.
     */
    public String storeValue() {
        return link != null ? link.url() : "v2 " + base + " " + token;
    }

    /**
     * Rebuilds a client from a {@link #storeValue()} value. The token and the
     * base are re-validated, so a damaged stored value fails here.
     */
    public static ApiClient fromStore(String stored) throws BadLink {
        // Values without the v2 prefix, null included, are read as a share link; for null,
        // parseLink throws its paste-a-link message.
        if (stored != null && stored.startsWith("v2 ")) {
            String[] parts = stored.split(" ");
            if (parts.length != 3 || !isToken(parts[2])
                    || !(parts[1].startsWith("https://")
                            || parts[1].startsWith("http://127.0.0.1"))) {
                throw new BadLink("Сохранённый ключ повреждён");
            }
            return new ApiClient(parts[1], parts[2]);
        }
        return new ApiClient(parseLink(stored));
    }

    /** Claims a pairing code. */
    public String claim(String code, String name, String th) {
        // quote reads s.length(), so callers must pass non-null code, name and th.
        return request("POST", "/api/v2/pair/claim",
                "{\"code\":" + quote(code) + ",\"name\":" + quote(name)
                + ",\"th\":" + quote(th) + "}");
    }

    /** Polls the state of a claimed code. */
    public String poll(String code, String th) {
        return request("POST", "/api/v2/pair/poll",
                "{\"code\":" + quote(code) + ",\"th\":" + quote(th) + "}");
    }

    /** Acknowledges a delivered pairing. */
    public String pairDone(String id) {
        return request("POST", "/api/v2/pair/done", "{\"id\":" + quote(id) + "}");
    }

    public String me() {
        return request("GET", "/api/v2/me", null);
    }

    /** Creates an invite pairing. */
    public String invite() {
        return request("POST", "/api/v2/pair", "{\"kind\":\"invite\"}");
    }

    /** State of one pairing. */
    public String pairState(String id) {
        // The id is checked before it is placed in the path. A null id is tested as "" and fails,
        // so bad input returns bad_id locally with no network call.
        if (!ID32_RE.matcher(id == null ? "" : id).matches()) {
            return error("bad_id", "Неверный код");
        }
        return request("GET", "/api/v2/pair/" + id, null);
    }

    /** Approve or deny a pending claim. */
    public String decide(String id, boolean approve) {
        if (!ID32_RE.matcher(id == null ? "" : id).matches()) {
            return error("bad_id", "Неверный код");
        }
        // approve is written as the bare JSON literal true or false.
        return request("POST", "/api/v2/pair/" + id + "/decision",
                "{\"approve\":" + approve + "}");
    }

    /** Rename one of the parents. */
    public String renameParent(String id, String name) {
        // Parent ids must be p_ followed by ten characters from [0-9a-z], so nothing else reaches
        // the path. A null name is sent as "".
        if (!PID_RE.matcher(id == null ? "" : id).matches()) {
            return error("bad_id", "Неверный телефон");
        }
        return request("PATCH", "/api/v2/parents/" + id,
                "{\"name\":" + quote(name == null ? "" : name) + "}");
    }

    /** Revoke one of the parents. */
    public String revokeParent(String id) {
        if (!PID_RE.matcher(id == null ? "" : id).matches()) {
            return error("bad_id", "Неверный телефон");
        }
        return request("DELETE", "/api/v2/parents/" + id, null);
    }

    /** Requests a one-time code for linking the Telegram bot. */
    public String tgLink() {
        return request("POST", "/api/v2/tg/link", "{}");
    }

    /** Unlink one chat, or all of them (chatId == null). */
    public String tgUnlink(String chatId) {
        // Accepts an optional minus sign and 1 to 20 digits, for example -100123. A null chatId
        // skips the check, and the DELETE then targets the whole chats collection.
        if (chatId != null && !chatId.matches("^-?\\d{1,20}$")) {
            return error("bad_id", "Неверный чат");
        }
        return request("DELETE", "/api/v2/tg/chats" + (chatId == null ? "" : "/" + chatId), null);
    }

    public void setTimeouts(int connectMs, int readMs) {
        // Affects only connections opened after this call; the values are not range-checked.
        this.connectTimeoutMs = connectMs;
        this.readTimeoutMs = readMs;
    }

    // ── Link parsing ─────────────────────────────────────────────────────

    /**
     * Extracts and validates the connection URL from whatever the owner
     * pasted: plain text containing the link, or the bare {base}/s/{id}.
     * Anything that is not such a link is rejected with a human message.
     */
    public static Link parseLink(String input) throws BadLink {
        if (input == null || input.trim().isEmpty()) {
            throw new BadLink("Вставьте ссылку из бота.");
        }
        // Each URL-like run in the text is tried in order, and the first one parseOne accepts
        // wins. If no run is found, the generic message is thrown. If runs were found but all were
        // rejected, the last rejection's reason is thrown. Example: text holding an ftp-like
        // fragment and then a valid https link returns the https link.
        Matcher m = LINK_RE.matcher(input.trim());
        BadLink last = new BadLink("Это не похоже на ссылку. Скопируйте её в боте командой /online.");
        while (m.find()) {
            try {
                return parseOne(m.group(1));
            } catch (BadLink e) {
                last = e;
            }
        }
        throw last;
    }

    private static Link parseOne(String raw) throws BadLink {
        // A pasted link often carries trailing sentence punctuation.
        String cleaned = raw.replaceAll("[.,;:!?)»]+$", "");
        URI uri;
        try {
            uri = new URI(cleaned);
        } catch (Exception e) {
            throw new BadLink("Ссылка повреждена. Скопируйте её ещё раз.");
        }
        // The scheme and host are lowercased with Locale.ROOT so comparisons do not depend on the
        // device language. A URI with no parseable authority gives a null host, which becomes ""
        // and is rejected below.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // Plain http is allowed only for a loopback test host.
        boolean loopback = host.equals("127.0.0.1") || host.equals("localhost");
        if (host.isEmpty()) {
            throw new BadLink("Ссылка повреждена. Скопируйте её ещё раз.");
        }
        // https is always accepted; http is accepted only together with a loopback host.
        if (!scheme.equals("https") && !(scheme.equals("http") && loopback)) {
            throw new BadLink("Нужна защищённая ссылка (https://…) из бота.");
        }

        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // Example: "/s/ID" splits to ["", "s", "ID"]. "/s/" splits to ["", "s"] because split
        // drops trailing empty strings, so it fails the length check. Segments after the id are
        // ignored.
        String[] segs = path.split("/");
        // "" + "s" + "<id>" …
        if (segs.length < 3 || !segs[1].equals("s")) {
            throw new BadLink("Нужна ссылка «Расписание онлайн» — она выглядит как …/s/… . "
                    + "Возьмите её в боте командой /online.");
        }
        String secret = segs[2];
        // The id must be 22 to 64 characters from [A-Za-z0-9_-].
        if (!ID_RE.matcher(secret).matches()) {
            throw new BadLink("Ссылка неполная. Скопируйте её целиком.");
        }

        // getPort returns -1 when no port is given, so the port appears only when explicit. Path,
        // query, fragment and userinfo are all dropped from the base.
        String abase = scheme + "://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        return new Link(abase, secret);
    }

    // ── HTTP ─────────────────────────────────────────────────────────────

    /** GET the full status envelope. */
    public String status() {
        // Token clients read /api/v2/app; share-link clients address /api/app/<id>.
        return link == null
                ? request("GET", "/api/v2/app", null)
                : request("GET", "/api/app/" + link.secret, null);
    }

    public String lock()   { return command("{\"type\":\"lock\"}"); }
    public String unlock() { return command("{\"type\":\"unlock\"}"); }

    public String addMinutes(int m) {
        // The range is inclusive: 5 and 240 are sent, while 4 or 241 return bad_minutes without
        // any request.
        if (m < 5 || m > 240) {
            return error("bad_minutes", "Можно добавить от 5 до 240 минут");
        }
        return command("{\"type\":\"add\",\"minutes\":" + m + "}");
    }

    /** Command: update the PC build. */
    public String updatePc() { return command("{\"type\":\"update\"}"); }

    /** Command: flip the browser-block switch. */
    public String setBrowsersBlock(boolean on) {
        return command("{\"type\":\"browsers\",\"on\":" + on + "}");
    }

    private String command(String body) {
        // Same split as status: token clients use /api/v2/app/cmd, share-link clients use
        // /api/app/<id>/cmd.
        return link == null
                ? request("POST", "/api/v2/app/cmd", body)
                : request("POST", "/api/app/" + link.secret + "/cmd", body);
    }

    /**
     * Saves the schedule. {@code rulesJson} must look like a JSON object; it
     * is not parsed here — the server validates it.
     */
    public String saveSchedule(String rulesJson, long baseVersion) {
        // Only the trimmed outer braces are checked. Example: " {\"mon\":[]} " passes, while "[]"
        // or null returns bad_rules. The text is then inserted into the body verbatim.
        String rules = rulesJson == null ? "" : rulesJson.trim();
        if (!rules.startsWith("{") || !rules.endsWith("}")) {
            return error("bad_rules", "Неверное расписание");
        }
        // baseVersion is sent as "base". The share-link variant PUTs to /api/s/<id> and adds
        // "by":"web".
        return link == null
                ? request("PUT", "/api/v2/schedule",
                        "{\"rules\":" + rules + ",\"base\":" + baseVersion + "}")
                : request("PUT", "/api/s/" + link.secret,
                        "{\"rules\":" + rules + ",\"base\":" + baseVersion + ",\"by\":\"web\"}");
    }

    /**
     * Issues the request against each candidate host in turn until one gives
     * an answer. Failures become a synthetic {"ok":false,…} envelope.
     */
    String request(String method, String path, String body) {
        List<String> candidates = Endpoints.candidates(base);
        String result = null;
        for (int i = 0; i < candidates.size(); i++) {
            String candidate = candidates.get(i);
            // more is true for every candidate except the last, so only the final attempt is
            // required to produce a non-null answer.
            boolean more = (i + 1) < candidates.size();
            result = requestOnce(candidate, method, path, body, more);
            if (result != null) {
                // Remember the host that answered.
                if (candidates.size() > 1) Endpoints.worked(base, candidate);
                return result;
            }
        }
        return result;
    }

    /**
     * One attempt against one base. Returns the response body or a synthetic
     * error, or {@code null} to ask for the next candidate — only ever when
     * {@code hasFollowing} is true.
     */
    private String requestOnce(String base, String method, String path, String body,
            boolean hasFollowing) {
        HttpURLConnection c = null;
        try {
            // The path is appended directly to the base, so a base must not end with a slash.
            URL url = new URL(base + path);
            c = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response arrives here and is handled by the
            // rules below.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            // PATCH is sent as POST with a method-override header.
            if ("PATCH".equals(method)) {
                c.setRequestMethod("POST");
                c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                c.setRequestMethod(method);
            }
            // Only the token client authenticates; the share-link client sends no header.
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            c.setRequestProperty("User-Agent", USER_AGENT);
            c.setRequestProperty("Accept", "application/json");
            // Ask for a fresh answer, never a cached one.
            c.setRequestProperty("Cache-Control", "no-cache");

            if (body != null) {
                // The body is measured in UTF-8 bytes, not chars, because a Cyrillic letter takes
                // two bytes. The fixed length must equal exactly what is written.
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(out);
                }
            }

            // Reading the response code sends the request and waits for the status.
            int code = c.getResponseCode();
            // Statuses of 400 and above come through the error stream, which may be null; that
            // case reads as "".
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = is == null ? "" : readAll(is).trim();

            // A body that is not a JSON object with a 5xx, 404, 403, 200 or
            // 3xx status lets the next candidate be tried.
            boolean answered = text.startsWith("{") && text.endsWith("}");
            // Example: a 502 HTML page from the first of two hosts returns null and the second
            // host is tried. From the last host, the same page becomes the "server" error with
            // 502. A plain-text 429 is not in this list, so it returns too_many at once.
            if (!answered && hasFollowing
                    && (code >= 500 || code == 404
                            || code == 403 || code == 200
                            || (code >= 300 && code < 400))) {
                return null;
            }

            // A JSON object is returned whatever the status, so a server's 400 or 401 error body
            // reaches the caller unchanged.
            if (answered) {
                return text;
            }

            if (code == 429) {
                return error("too_many", "Слишком много запросов. Подождите минуту.");
            }
            if (code >= 500) {
                return error("server", "Сервер временно недоступен (" + code + "). Попробуйте позже.");
            }
            if (code >= 300 && code < 400) {
                return error("server", "Сервер ответил переадресацией. Проверьте ссылку.");
            }
            // Example: a plain-text 401 ends here as "Непонятный ответ сервера (401).".
            return error("server", "Непонятный ответ сервера (" + code + ").");
        } catch (UnknownHostException | ConnectException e) {
            // Connection failed: try the next candidate if there is one.
            if (hasFollowing) return null;
            // The last candidate reports the offline envelope instead of null.
            return error("offline", OFFLINE_MESSAGE);
        } catch (SocketTimeoutException e) {
            // A connect or read timeout is handled like a failed connection.
            if (hasFollowing) return null;
            return error("offline", OFFLINE_MESSAGE);
        } catch (TooBig e) {
            // TooBig must be caught before IOException because it is a subclass; otherwise this
            // handler could never run.
            if (hasFollowing) return null;
            return error("server", "Слишком большой ответ сервера.");
        } catch (IOException e) {
            // Any other I/O failure, including a malformed URL, counts as offline.
            if (hasFollowing) return null;
            return error("offline", OFFLINE_MESSAGE);
        } catch (RuntimeException e) {
            // This path never returns null, so no further host is tried. The message names only
            // the exception class.
            return error("client", "Ошибка приложения: " + e.getClass().getSimpleName());
        } finally {
            // The connection is released on every path, including the early null returns.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Extending IOException lets readAll throw it through its IOException signature.
     */
    private static final class TooBig extends IOException {}

    private static String readAll(InputStream in) throws IOException {
        // The try-with-resources closes the stream both on return and when TooBig is thrown.
        try (in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                // The check runs after each chunk, so a body of exactly 1,048,576 bytes passes and
                // one byte more throws.
                if (bo.size() > MAX_RESPONSE) throw new TooBig();
            }
            // The bytes are decoded only once, after the whole body is collected, so a multi-byte
            // character split across chunks is not broken.
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Example: error("bad_id", "x") gives {"ok":false,"error":"bad_id","message":"x"}. Both values
     * go through quote, so quotes or newlines in a message stay valid JSON.
     */
    public static String error(String code, String message) {
        return "{\"ok\":false,\"error\":" + quote(code)
                + ",\"message\":" + quote(message) + "}";
    }

    // ── Pairing ──────────────────────────────────────────────────────────

    /** A pairing code and the server base it belongs to. */
    public static final class PairCode {
        public final String base;
        public final String code;

        PairCode(String base, String code) {
            this.base = base;
            this.code = code;
        }

        /** Hyphenated form for display, e.g. K7QM-4TZ9-X2HD. */
        public String pretty() {
            // Example: K7QM4TZ9X2HD becomes K7QM-4TZ9-X2HD. Every PairCode built in this file
            // holds a 12-character normCode result, so the substrings are in range.
            return code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8);
        }
    }

    /**
     * Normalizes a code: uppercase, drop every character outside [0-9A-Z],
     * then fold the ambiguous glyphs (O→0, I,L→1) — the code alphabet has no
     * letter O/I/L, so such a character is a misread.
     * Returns null unless exactly 12 characters of the alphabet remain.
     */
    public static String normCode(String raw) {
        if (raw == null) return null;
        // Example: "k7qm 4tz9-x2hd" becomes "K7QM4TZ9X2HD".
        String s = raw.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Z]", "");
        // U is not folded; it stays and then fails CODE_RE, so the method returns null.
        s = s.replace('O', '0').replace('I', '1').replace('L', '1');
        return CODE_RE.matcher(s).matches() ? s : null;
    }

    /**
     * Reads whatever the pairing screen showed: a kidcontrol: link with
     * c= and h= parameters, an https://…/p#<code> link, or a typed code of any
     * case or spacing. The base must be https; a loopback http host is
     * accepted for testing.
     *
     * Throws {@link BadLink} with a reason that is shown on screen.
     */
    public static PairCode parsePairInput(String text) throws BadLink {
        if (text == null || text.trim().isEmpty()) {
            throw new BadLink("Введите код с экрана компьютера.");
        }
        String s = text.trim();

        // kidcontrol:…?c=<code>&h=<host>
        if (s.startsWith("kidcontrol:")) {
            String code = null, host = null;
            // Parameters are split on &, and a repeated c= or h= keeps the last value. Apart from
            // %3A in the host, no percent-decoding is done.
            int q = s.indexOf('?');
            if (q >= 0) {
                for (String part : s.substring(q + 1).split("&")) {
                    if (part.startsWith("c=")) code = part.substring(2);
                    else if (part.startsWith("h=")) {
                        host = part.substring(2).replace("%3A", ":").replace("%3a", ":");
                    }
                }
            }
            String normalized = normCode(code);
            if (normalized == null) {
                throw new BadLink("В ссылке нет кода подключения.");
            }
            String pairBase = DEFAULT_BASE;
            // The host must be 3 to 100 characters from letters, digits, dots and hyphens, with an
            // optional 2 to 5 digit port. A missing or non-matching host keeps DEFAULT_BASE.
            if (host != null && host.matches("^[A-Za-z0-9.-]{3,100}(:[0-9]{2,5})?$")) {
                boolean loop = host.startsWith("127.0.0.1") || host.startsWith("localhost");
                pairBase = (loop ? "http://" : "https://") + host;
            }
            return new PairCode(pairBase, normalized);
        }

        // https://…/p#<code> — the code is in the fragment.
        Matcher m = LINK_RE.matcher(s);
        if (m.find()) {
            URI uri;
            try { uri = new URI(m.group(1)); }
            catch (Exception e) { throw new BadLink("QR-код повреждён. Попробуйте ещё раз."); }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost");
            if (host.isEmpty() || (!scheme.equals("https") && !(scheme.equals("http") && loopback))) {
                throw new BadLink("Это не QR-код KidControl.");
            }
            String normalized = normCode(uri.getRawFragment());
            if (normalized == null || !"/p".equals(uri.getRawPath())) {
                throw new BadLink("Это не QR-код KidControl.");
            }
            // The base is rebuilt the same way as in parseOne, with the port only when explicit.
            String abase = scheme + "://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
            return new PairCode(abase, normalized);
        }

        // A bare code, any case, any spacing/hyphens.
        String normalized = normCode(s);
        if (normalized == null) {
            throw new BadLink("Код — это 12 букв и цифр, например K7QM-4TZ9-X2HD. "
                    + "Проверьте и введите ещё раз.");
        }
        // A typed code carries no host: use the default one.
        return new PairCode(DEFAULT_BASE, normalized);
    }

    /** True for a well-formed device token. */
    public static boolean isToken(String t) {
        // null is false rather than an exception.
        return t != null && TOKEN_RE.matcher(t).matches();
    }

    // ── Pairing secret generation ────────────────────────────────────────

    /** 43 base64url characters (no padding) from 32 CSPRNG bytes. */
    public static String newSecret() {
        // Trace: the loop runs for i = 0, 3, …, 27, which is 10 groups covering 30 bytes and
        // giving 40 characters. Bytes 30 and 31 then give 3 more, for 43 characters in total.
        byte[] tail = new byte[32];
        new SecureRandom().nextBytes(tail);
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder sb = new StringBuilder(43);
        int i = 0;
        while (i + 2 < tail.length) {
            // Three bytes form one 24-bit number, which is cut into four 6-bit alphabet indexes.
            int n = ((tail[i] & 0xFF) << 16) | ((tail[i + 1] & 0xFF) << 8) | (tail[i + 2] & 0xFF);
            sb.append(alphabet.charAt((n >> 18) & 0x3F));
            sb.append(alphabet.charAt((n >> 12) & 0x3F));
            sb.append(alphabet.charAt((n >> 6) & 0x3F));
            sb.append(alphabet.charAt(n & 0x3F));
            i += 3;
        }
        // remaining 2 bytes -> 3 chars
        int n = ((tail[i] & 0xFF) << 16) | ((tail[i + 1] & 0xFF) << 8);
        // The low byte is zero, so the third index uses only the last 4 bits of byte 31 padded
        // with zeros, and no fourth character is written.
        sb.append(alphabet.charAt((n >> 18) & 0x3F));
        sb.append(alphabet.charAt((n >> 12) & 0x3F));
        sb.append(alphabet.charAt((n >> 6) & 0x3F));
        return sb.toString();
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes of {@code s}. */
    public static String sha256hex(String s) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte b : dig) {
                // Each byte becomes two hex digits, so the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Minimal JSON string quoting. */
    public static String quote(String s) {
        // A null s throws NullPointerException here, so callers must pass a string.
        StringBuilder out = new StringBuilder(s.length() + 2);
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }
}

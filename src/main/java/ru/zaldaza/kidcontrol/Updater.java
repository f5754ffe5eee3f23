/*
 * Self-update of the app. fetchDirectory refreshes the signed address directory from
 * Endpoints.SOURCES; fetch reads the update manifest that the control server publishes at
 * MANIFEST_PATH; download saves the APK it names and checks its size and SHA-256. Every request
 * sends ApiClient.USER_AGENT. lastReached tells whether the last fetch got any answer.
 */
package ru.zaldaza.kidcontrol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Проверка и скачивание обновления приложения. */
final class Updater {
    private Updater() {}

    /** Открытый ключ Ed25519, которым подписана директория адресов. */
    static final String DIR_KEY = "63b00c3d6dc45bec9613e7426821feb693773207c9954fc554facc39d26d6c87";
    /** Where the control server publishes the update manifest, relative to its base. */
    static final String MANIFEST_PATH = "/update/android.json";

    /** Описание опубликованной версии. */
    static final class Manifest {
        String ver;
        String notes;
        /** Absolute address of the APK. */
        String url;
        long size;
        String sha256;
    }

    /** Сервер обновлений ответил при последней проверке. */
    static volatile boolean lastReached;

    /** @return JSON первой директории, которую принял Endpoints, или null. */
    static String fetchDirectory() {
        for (String src : Endpoints.SOURCES) {
            try {
                String json = new String(get(src, 8192), StandardCharsets.UTF_8);
                if (Endpoints.accept(Endpoints.parse(json, DIR_KEY))) return json;
            } catch (IOException ignored) {
                // the next source is tried
            }
        }
        return null;
    }

    /** @return манифест с сервера base или null, если его нет или он негоден. */
    static Manifest fetch(String base) {
        String text;
        try {
            URL url = new URL(Endpoints.norm(base) + MANIFEST_PATH);
            HttpURLConnection c = open(url);
            try {
                int code = c.getResponseCode();
                lastReached = true;
                if (code != 200) return null;
                text = new String(read(c.getInputStream(), 65536), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
            JSONObject j = new JSONObject(text);
            Manifest m = new Manifest();
            m.ver = j.getString("ver");
            m.notes = j.optString("notes", "");
            m.url = new URL(url, j.getString("url")).toString();
            m.size = j.getLong("size");
            m.sha256 = j.getString("sha256").toLowerCase();
            return m;
        } catch (IOException e) {
            lastReached = false;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Версия a новее b: числа сравниваются по порядку, 1.1.10 новее 1.1.9. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 12 ? digits.substring(0, 12) : digits);
    }

    /** Скачать APK в файл; true, если размер и SHA-256 совпали с манифестом. */
    static boolean download(Manifest m, File out) {
        HttpURLConnection c = null;
        try {
            c = open(new URL(m.url));
            if (c.getResponseCode() != 200) return false;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long n = 0;
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                for (int r; (r = in.read(buf)) > 0 && n <= m.size; n += r) {
                    md.update(buf, 0, r);
                    os.write(buf, 0, r);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xFF));
            return n == m.size && hex.toString().equals(m.sha256);
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", ApiClient.USER_AGENT);
        return c;
    }

    private static byte[] get(String url, int max) throws IOException {
        HttpURLConnection c = open(new URL(url));
        try {
            if (c.getResponseCode() != 200) throw new IOException("status " + c.getResponseCode());
            return read(c.getInputStream(), max);
        } finally {
            c.disconnect();
        }
    }

    private static byte[] read(InputStream in, int max) throws IOException {
        try (in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bo.write(buf, 0, n);
                if (bo.size() > max) throw new IOException("too big");
            }
            return bo.toByteArray();
        }
    }
}

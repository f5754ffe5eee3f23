/*
 * The rules the jobs rest on: which links, pairing inputs and tokens the app takes, how failed
 * requests are answered, which hosts a request tries, which address directories are believed, and
 * which update counts as newer.
 */
package ru.zaldaza.kidcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    private static final String ID = "AbCdEfGhIjKlMnOpQrStUv12";

    @Before
    public void forgetHosts() { Endpoints.reset(); }

    private static String refused(ThrowingCall call) {
        try {
            call.run();
        } catch (ApiClient.BadLink e) {
            return e.getMessage();
        }
        throw new AssertionError("accepted");
    }

    private interface ThrowingCall { void run() throws ApiClient.BadLink; }

    @Test
    public void shareLinkIsFoundInPastedTextAndChecked() throws Exception {
        ApiClient.Link l = ApiClient.parseLink("Ваша ссылка: ftp://x/s/1 https://Kid.Example:8443/s/" + ID + "/extra.");
        assertEquals("https://kid.example:8443", l.base);
        assertEquals(ID, l.secret);
        assertEquals("http://127.0.0.1:9", ApiClient.parseLink("http://127.0.0.1:9/s/" + ID).base);
        assertTrue(refused(() -> ApiClient.parseLink("http://kid.example/s/" + ID)).contains("https"));
        assertTrue(refused(() -> ApiClient.parseLink("https://kid.example/x/" + ID)).contains("/s/"));
        assertTrue(refused(() -> ApiClient.parseLink("https://kid.example/s/short")).contains("неполная"));
        assertTrue(refused(() -> ApiClient.parseLink("просто текст")).contains("не похоже"));
        assertTrue(refused(() -> ApiClient.parseLink(" ")).contains("Вставьте"));
    }

    @Test
    public void pairingInputGivesCodeAndBase() throws Exception {
        ApiClient.PairCode typed = ApiClient.parsePairInput(" k7qm-4tz9 x2hd ");
        assertEquals("K7QM4TZ9X2HD", typed.code);
        assertEquals(ApiClient.DEFAULT_BASE, typed.base);
        assertEquals("K7QM-4TZ9-X2HD", typed.pretty());
        assertEquals("10QM4TZ9X2HD", ApiClient.parsePairInput("IOQM4TZ9X2HD").code);
        assertEquals("http://127.0.0.1:8765",
                ApiClient.parsePairInput("kidcontrol://pair?c=K7QM4TZ9X2HD&h=127.0.0.1%3A8765").base);
        assertEquals("https://pc.example", ApiClient.parsePairInput("kidcontrol://pair?h=pc.example&c=K7QM4TZ9X2HD").base);
        assertEquals(ApiClient.DEFAULT_BASE, ApiClient.parsePairInput("kidcontrol://pair?c=K7QM4TZ9X2HD&h=a/b").base);
        ApiClient.PairCode qr = ApiClient.parsePairInput("https://pc.example/p#K7QM4TZ9X2HD");
        assertEquals("https://pc.example", qr.base);
        assertEquals("K7QM4TZ9X2HD", qr.code);
        assertTrue(refused(() -> ApiClient.parsePairInput("kidcontrol://pair?h=pc.example")).contains("нет кода"));
        assertTrue(refused(() -> ApiClient.parsePairInput("http://pc.example/p#K7QM4TZ9X2HD")).contains("не QR"));
        assertTrue(refused(() -> ApiClient.parsePairInput("https://pc.example/q#K7QM4TZ9X2HD")).contains("не QR"));
        assertTrue(refused(() -> ApiClient.parsePairInput("K7QM4TZ9X2HU")).contains("12 букв"));
        assertTrue(refused(() -> ApiClient.parsePairInput("")).contains("Введите"));
    }

    @Test
    public void onlyWellFormedTokensAreStored() throws Exception {
        String token = "kcp1." + ID + ".p_0123456789." + ApiClient.newSecret();
        assertTrue(ApiClient.isToken(token));
        assertFalse(ApiClient.isToken(token.replace("kcp1", "kcp2")));
        assertFalse(ApiClient.isToken(token.replace("p_0123456789", "p_012345678")));
        assertFalse(ApiClient.isToken(null));
        ApiClient back = ApiClient.fromStore(new ApiClient("https://pc.example", token).storeValue());
        assertFalse(back.isLegacy());
        assertTrue(ApiClient.fromStore("https://pc.example/s/" + ID).isLegacy());
        assertEquals("Сохранённый ключ повреждён", refused(() -> ApiClient.fromStore("v2 http://pc.example " + token)));
        assertEquals("Сохранённый ключ повреждён", refused(() -> ApiClient.fromStore("v2 https://pc.example kcp1.x")));
    }

    @Test
    public void failedRequestsBecomeErrorEnvelopes() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            int code = Integer.parseInt(p.substring(p.lastIndexOf('/') + 1));
            byte[] body = (code == 401 ? "{\"ok\":false,\"error\":\"auth\"}" : "<html>нет</html>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            ApiClient api = new ApiClient(base, null);
            assertEquals("{\"ok\":false,\"error\":\"auth\"}", api.request("GET", "/401", null));
            assertTrue(api.request("GET", "/502", null).contains("\"error\":\"server\""));
            assertTrue(api.request("GET", "/502", null).contains("(502)"));
            assertTrue(api.request("GET", "/429", null).contains("\"error\":\"too_many\""));
            assertTrue(api.request("GET", "/418", null).contains("(418)"));
        } finally {
            http.stop(0);
        }
        assertEquals(ApiClient.error("offline", ApiClient.OFFLINE_MESSAGE), new ApiClient(base, null).status());
        assertEquals("{\"ok\":false,\"error\":\"x\",\"message\":\"a\\\"b\\n\"}", ApiClient.error("x", "a\"b\n"));
        assertEquals("bad_rules", new org.json.JSONObject(new ApiClient(base, null).saveSchedule("[1]", 1)).getString("error"));
    }

    @Test
    public void requestsTryKnownHostsInOrder() {
        assertEquals(List.of("https://other.example"), Endpoints.candidates("https://other.example/"));
        assertEquals(List.of("ftp://main.example"), Endpoints.candidates("ftp://main.example"));
        assertEquals(List.of("https://main.example", "https://relay.example"), Endpoints.candidates("https://main.example"));
        assertEquals(List.of("https://main.example", "https://relay.example"), Endpoints.candidates("https://relay.example"));
        Endpoints.setLearnedForTest("https://mirror.example");
        assertEquals(List.of("https://mirror.example"), Endpoints.candidates("https://mirror.example"));
        assertEquals(List.of("https://main.example", "https://mirror.example", "https://relay.example"),
                Endpoints.candidates("https://main.example"));
        Endpoints.worked("https://main.example", "https://relay.example");
        assertEquals("https://relay.example", Endpoints.candidates("https://main.example").get(0));
        Endpoints.worked("https://main.example", "https://main.example");
        assertEquals("https://main.example", Endpoints.candidates("https://main.example").get(0));
    }

    @Test
    public void onlySignedNewerDirectoriesAreLearned() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] x509 = keys.getPublic().getEncoded();
        String pub = hex(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
        String dir = directory(keys, 7, "https://a.example/", "https://b.example");
        Endpoints.Directory d = Endpoints.parse(dir, pub);
        assertEquals(7, d.seq);
        assertEquals(List.of("https://a.example", "https://b.example"), d.bases);
        assertNull(Endpoints.parse(dir.replace("b.example", "c.example"), pub));
        assertNull(Endpoints.parse(dir, Updater.DIR_KEY));
        assertNull(Endpoints.parse(dir.replace("\"v\":1", "\"v\":10"), pub));
        assertNull(Endpoints.parse(directory(keys, 8, "http://a.example"), pub));
        assertTrue(Endpoints.accept(d));
        assertFalse(Endpoints.accept(Endpoints.parse(dir, pub)));
        assertTrue(Endpoints.accept(Endpoints.parse(directory(keys, 8, "https://c.example"), pub)));
        assertArrayEquals(new String[]{"https://c.example"}, Endpoints.learned());
    }

    private static String directory(KeyPair keys, long seq, String... bases) throws Exception {
        List<String> norm = new java.util.ArrayList<>();
        for (String b : bases) norm.add(Endpoints.norm(b));
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(keys.getPrivate());
        s.update(Endpoints.signedText(seq, norm).getBytes(StandardCharsets.UTF_8));
        return "{\"v\":1,\"seq\":" + seq + ",\"bases\":[\"" + String.join("\",\"", bases)
                + "\"],\"sig\":\"" + hex(s.sign()) + "\"}";
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    /** RFC 8032, section 7.1, tests 1 and 2. */
    @Test
    public void ed25519VerifiesPublishedVectors() {
        byte[] pub1 = Ed25519.hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
        byte[] sig1 = Ed25519.hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");
        byte[] pub2 = Ed25519.hex("3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c");
        byte[] sig2 = Ed25519.hex("92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00");
        assertTrue(Ed25519.verify(pub1, new byte[0], sig1));
        assertTrue(Ed25519.verify(pub2, new byte[]{0x72}, sig2));
        assertFalse(Ed25519.verify(pub2, new byte[]{0x73}, sig2));
        assertFalse(Ed25519.verify(pub1, new byte[0], sig2));
        sig1[63] ^= 0x40;
        assertFalse(Ed25519.verify(pub1, new byte[0], sig1));
        assertNull(Ed25519.hex("0g"));
    }

    @Test
    public void newerComparesNumberByNumber() {
        assertTrue(Updater.newer("1.1.10", "1.1.9"));
        assertTrue(Updater.newer("1.2", "1.1.9"));
        assertTrue(Updater.newer("1.1.4.1", "1.1.4"));
        assertFalse(Updater.newer("1.1.4", "1.1.4"));
        assertFalse(Updater.newer("1.1", "1.1.0"));
        assertFalse(Updater.newer("1.1.3", "1.1.4"));
        assertFalse(Updater.newer("1.0.99", "1.1"));
    }
}

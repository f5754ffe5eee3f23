/*
 * Keeps the server base URLs the client may try and orders candidates for a request. parse pulls
 * v, seq, bases and sig out of a text with regexes, and keeps the result only if sig verifies over
 * signedText. accept or restore then install its bases when seq is newer. candidates combines the
 * given base, the learned bases, BUILTIN and a short-lived pin that worked records. learned and
 * learnedSeq change only under the class lock.
 */
package ru.zaldaza.kidcontrol;

/**
 * Подписанная директория адресов — клиентская сторона.
 *
 * Свойства:
 *  - директория принимается ТОЛЬКО при верной подписи Ed25519 под
 *    переданным открытым ключом;
 *  - побеждает ТОЛЬКО более свежий подписанный seq;
 *  - для чужих, неизвестных хостов кандидаты не расширяются.
 */
public final class Endpoints {
    private Endpoints() {}

    /** Адреса, где публикуется подписанная директория. */
    public static final String[] SOURCES = {
            "https://main.example/api/v2/endpoints",
            "https://relay.example/api/v2/endpoints",
    };

    /** Зашитые базы — резерв, пока директория не выучена. */
    static final String[] BUILTIN = {
            "https://main.example",
            "https://relay.example",
    };

    /**
     * At most 12 digits, so Long.parseLong in parse cannot overflow.
     */
    private static final java.util.regex.Pattern SEQ_RE =
            java.util.regex.Pattern.compile("\"seq\"\\s*:\\s*(\\d{1,12})");
    /**
     * \b rejects values such as 10 but allows 1 followed by a comma or brace.
     */
    private static final java.util.regex.Pattern V_RE =
            java.util.regex.Pattern.compile("\"v\"\\s*:\\s*1\\b");
    private static final java.util.regex.Pattern BASES_RE =
            java.util.regex.Pattern.compile("\"bases\"\\s*:\\s*\\[([^\\]]*)\\]");
    /**
     * Entries that are not quoted https URLs of 3 to 190 further characters (no quote, backslash,
     * whitespace, ?, # or @) are skipped rather than failing the parse.
     */
    private static final java.util.regex.Pattern ITEM_RE =
            java.util.regex.Pattern.compile(
                    "\"(https://[^\"\\\\\\s?#@]{3,190})\"");

    private static final java.util.regex.Pattern SIG_RE =
            java.util.regex.Pattern.compile("\"sig\"\\s*:\\s*\"([0-9a-fA-F]{128})\"");

    /**
     * Replaced as a whole array and never changed in place, so readers see either the old list or
     * the new one.
     */
    private static volatile String[] learned = new String[0];
    private static volatile long learnedSeq = -1;
    private static volatile String preferred = "";
    private static volatile long preferredAt = 0;

    static String norm(String base) {
        String b = base == null ? "" : base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /** Текст, подпись которого проверяется. */
    static String signedText(long seq, java.util.List<String> bases) {
        return "kcend1|" + seq + "|" + String.join(",", bases);
    }

    /** @return проверенную директорию или null (любая кривизна / мусор). */
    public static Directory parse(String json, String publicKeyHex) {
        try {
            // Each field comes from its first regex match anywhere in the text, not from JSON
            // structure. Texts over 8192 characters are rejected before any matching.
            if (json == null || json.length() > 8192
                    || !V_RE.matcher(json).find()) {
                return null;
            }
            java.util.regex.Matcher sm = SEQ_RE.matcher(json);
            java.util.regex.Matcher bm = BASES_RE.matcher(json);
            java.util.regex.Matcher km = SIG_RE.matcher(json);
            if (!sm.find() || !bm.find() || !km.find()) return null;
            long seq = Long.parseLong(sm.group(1));
            java.util.List<String> bases = new java.util.ArrayList<>();
            java.util.regex.Matcher im = ITEM_RE.matcher(bm.group(1));
            while (im.find()) bases.add(norm(im.group(1)));
            if (bases.isEmpty() || bases.size() > 8) return null;
            byte[] sig = Ed25519.hex(km.group(1).toLowerCase());
            // A malformed publicKeyHex makes hex return null, which verify turns into false.
            if (sig == null || !Ed25519.verify(Ed25519.hex(publicKeyHex),
                    signedText(seq, bases).getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    sig)) {
                return null;
            }
            return new Directory(seq, bases);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Принять подписанную директорию, только если её seq свежее. */
    public static synchronized boolean accept(Directory d) {
        // The check is strictly greater, so an equal seq is refused. Because learnedSeq starts at
        // -1, the first valid directory is accepted even with seq 0.
        if (d == null || d.seq <= learnedSeq) return false;
        learnedSeq = d.seq;
        learned = d.bases.toArray(new String[0]);
        return true;
    }

    public static long seq() {
        return learnedSeq;
    }

    public static String[] learned() {
        return learned;
    }

    public static synchronized void restore(String json, String publicKeyHex) {
        Directory d = parse(json, publicKeyHex);
        if (d != null) accept(d);
    }

    /**
     * Упорядоченные кандидаты: недавно сработавший адрес, затем заданная база,
     * затем выученные и зашитые. Чужой хост, не известный по директории,
     * возвращается один, как есть.
     */
    static java.util.List<String> candidates(String base) {
        java.util.List<String> out = new java.util.ArrayList<>();
        String b = norm(base);
        if (!b.startsWith("https://") && !b.startsWith("http://127.0.0.1")) {
            out.add(b);
            return out;
        }
        boolean ours = b.equals("https://main.example")
                || b.equals("https://relay.example")
                || b.startsWith("http://127.0.0.1");
        java.util.List<String> known = new java.util.ArrayList<>();
        for (String u : learned) known.add(norm(u));
        // Зашитые резервы — только для своих хостов.
        if (b.equals("https://main.example")
                || b.equals("https://relay.example")) {
            for (String u : BUILTIN) known.add(norm(u));
        }
        // An unknown https host also gets no fallbacks; a foreign host listed in the learned
        // directory gets the full list.
        if (!ours && !known.contains(b)) {
            out.add(b);
            return out;
        }
        String pin = preferred;
        // A pin counts only for 600000 ms after worked set it.
        if (!pin.isEmpty() && System.currentTimeMillis() - preferredAt < 600_000) {
            out.add(pin); // недавно сработавший путь первым, коротко
        }
        if (b.equals("https://relay.example")
                && !out.contains("https://main.example")) {
            out.add("https://main.example"); // для реле сначала основной узел
        }
        if (!out.contains(b)) out.add(b);
        for (String u : known) {
            if (!u.isEmpty() && !out.contains(u)) out.add(u);
        }
        return out;
    }

    /** Путь сработал (кандидат, совпадающий с базой, не пиним). */
    static void worked(String base, String candidate) {
        // A candidate equal to the base clears the pin, so the next list starts with the base
        // again.
        if (candidate.equals(norm(base))) {
            preferred = "";
        } else {
            preferred = candidate;
            preferredAt = System.currentTimeMillis();
        }
    }

    // --- для тестов ---
    static synchronized void setLearnedForTest(String... bases) {
        learned = bases;
        learnedSeq = 1;
    }

    static synchronized void reset() {
        learned = new String[0];
        learnedSeq = -1;
        preferred = "";
        preferredAt = 0;
    }

    /** Проверенная директория (см. {@link Endpoints#parse}). */
    public static final class Directory {
        public final long seq;
        public final java.util.List<String> bases;

        Directory(long seq, java.util.List<String> bases) {
            this.seq = seq;
            this.bases = bases;
        }
    }
}

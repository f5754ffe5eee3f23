/*
 * Verifies Ed25519 signatures with BigInteger arithmetic modulo P. Points are held in extended
 * coordinates [X,Y,Z,T], with x=X/Z, y=Y/Z and T=XY/Z. verify decodes the public key A and the
 * signature's R half with decode, which uses xrecover. It then hashes R, A and the message into k
 * and checks that s·B equals R + k·A, using mul (built on add) and eq. hex converts the hex
 * strings callers hold into bytes. All state is immutable constants, so calls need no ordering.
 */
package ru.zaldaza.kidcontrol;

/**
 * Ed25519 на чистом Java по RFC 8032, только проверка подписи.
 */
public final class Ed25519 {
    private Ed25519() {}

    private static final java.math.BigInteger TWO = java.math.BigInteger.valueOf(2);
    private static final java.math.BigInteger P = // 2^255 - 19
            java.math.BigInteger.ONE.shiftLeft(255).subtract(java.math.BigInteger.valueOf(19));
    private static final java.math.BigInteger L = // порядок базовой подгруппы
            java.math.BigInteger.ONE.shiftLeft(252)
                    .add(new java.math.BigInteger("27742317777372353535851937790883648493"));
    private static final java.math.BigInteger D = java.math.BigInteger.valueOf(-121665)
            .multiply(java.math.BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * 2^((P-1)/4) mod P. Its square is -1 mod P, so multiplying a failed square-root candidate by
     * it gives the other root.
     */
    private static final java.math.BigInteger I =
            TWO.modPow(P.subtract(java.math.BigInteger.ONE).shiftRight(2), P);

    /**
     * Solves x² = (y²-1)/(d·y²+1). Since P ≡ 5 mod 8, xx^((P+3)/8) is a root or becomes one after
     * multiplying by I. Returns null when neither candidate squares to xx, and the caller picks
     * the sign.
     */
    private static java.math.BigInteger xrecover(java.math.BigInteger y) {
        java.math.BigInteger xx = y.multiply(y).subtract(java.math.BigInteger.ONE)
                .multiply(D.multiply(y).multiply(y).add(java.math.BigInteger.ONE).modInverse(P))
                .mod(P);
        java.math.BigInteger x = xx.modPow(
                P.add(java.math.BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(xx).mod(P).equals(java.math.BigInteger.ZERO)) {
            x = x.multiply(I).mod(P);
        }
        if (!x.multiply(x).subtract(xx).mod(P).equals(java.math.BigInteger.ZERO)) {
            return null; // y не на кривой — не точка
        }
        return x;
    }

    // Базовая точка B, развёрнутая в extended-координаты [X,Y,Z,T].
    private static final java.math.BigInteger[] B;
    static {
        java.math.BigInteger y = java.math.BigInteger.valueOf(4)
                .multiply(java.math.BigInteger.valueOf(5).modInverse(P)).mod(P);
        java.math.BigInteger x = xrecover(y);
        if (x.testBit(0)) x = P.subtract(x); // x у базовой точки чётный
        B = new java.math.BigInteger[]{x.mod(P), y, java.math.BigInteger.ONE, x.multiply(y).mod(P)};
    }

    /**
     * Unified addition in extended coordinates. It also doubles (add(p, p)) and accepts the
     * identity (0,1,1,0), both of which mul relies on. Intermediate values may be negative, but
     * every output goes through mod, which always yields 0..P-1.
     */
    private static java.math.BigInteger[] add(java.math.BigInteger[] p, java.math.BigInteger[] q) {
        java.math.BigInteger a = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P);
        java.math.BigInteger b = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P);
        java.math.BigInteger c = TWO.multiply(p[3]).multiply(q[3]).multiply(D).mod(P);
        java.math.BigInteger dd = TWO.multiply(p[2]).multiply(q[2]).mod(P);
        java.math.BigInteger e = b.subtract(a);
        java.math.BigInteger f = dd.subtract(c);
        java.math.BigInteger g = dd.add(c);
        java.math.BigInteger h = b.add(a);
        return new java.math.BigInteger[]{
                e.multiply(f).mod(P), g.multiply(h).mod(P),
                f.multiply(g).mod(P), e.multiply(h).mod(P)};
    }

    /**
     * Right-to-left double-and-add from the identity. For s = 5 (binary 101): bit 0 adds pt, pt
     * doubles to 2pt and then 4pt, and bit 2 adds 4pt, giving 5pt. s = 0 returns the identity. The
     * caller's array is untouched because add always returns new arrays.
     */
    private static java.math.BigInteger[] mul(java.math.BigInteger s, java.math.BigInteger[] pt) {
        java.math.BigInteger[] r = {java.math.BigInteger.ZERO, java.math.BigInteger.ONE,
                java.math.BigInteger.ONE, java.math.BigInteger.ZERO};
        for (int i = 0; i < s.bitLength(); i++) {
            if (s.testBit(i)) r = add(r, pt);
            pt = add(pt, pt);
        }
        return r;
    }

    /**
     * Used instead of comparing arrays, because equal points may carry different Z.
     */
    private static boolean eq(java.math.BigInteger[] p, java.math.BigInteger[] q) {
        // X1/Z1 == X2/Z2 и Y1/Z1 == Y2/Z2  ⇔  через Z, без деления
        return p[0].multiply(q[2]).subtract(q[0].multiply(p[2])).mod(P).equals(java.math.BigInteger.ZERO)
                && p[1].multiply(q[2]).subtract(q[1].multiply(p[2])).mod(P).equals(java.math.BigInteger.ZERO);
    }

    /** little-endian → число (RFC 8032 хранит ключ/скаляр младшим байтом вперёд). */
    private static java.math.BigInteger le(byte[] b, int off, int len) {
        byte[] be = new byte[len + 1]; // +1 нулевой байт знака BigInteger
        // Reverses the byte order: for b = {0x01, 0x02}, be becomes {0x00, 0x02, 0x01}, which is
        // 513.
        for (int i = 0; i < len; i++) be[len - i] = b[off + i];
        return new java.math.BigInteger(be);
    }

    /** Декодирование сжатой точки (32 байта) в extended-координаты или null. */
    private static java.math.BigInteger[] decode(byte[] s) {
        if (s.length != 32) return null;
        java.math.BigInteger y = le(s, 0, 32);
        // Bit 255 carries the parity of x, not part of y, so it is cleared before the range check.
        boolean signBit = y.testBit(255);
        y = y.clearBit(255);
        if (y.compareTo(P) >= 0) return null;
        java.math.BigInteger x = xrecover(y);
        if (x == null) return null;
        // x = 0 has no odd counterpart, so a set sign bit with it is an invalid encoding.
        if (x.equals(java.math.BigInteger.ZERO) && signBit) return null;
        if (x.testBit(0) != signBit) x = P.subtract(x);
        return new java.math.BigInteger[]{x, y, java.math.BigInteger.ONE, x.multiply(y).mod(P)};
    }

    /**
     * Проверка Ed25519: верна ли {@code sig} message под {@code pub}.
     * false — на ЛЮБОЙ проблеме (битые входы/размеры/не на кривой): упавший
     * верификатор не должен ронять вызывающего.
     */
    public static boolean verify(byte[] pub, byte[] msg, byte[] sig) {
        try {
            if (pub == null || sig == null || pub.length != 32 || sig.length != 64) return false;
            java.math.BigInteger[] a = decode(pub);
            java.math.BigInteger[] r = decode(java.util.Arrays.copyOfRange(sig, 0, 32));
            if (a == null || r == null) return false;
            java.math.BigInteger s = le(sig, 32, 32);
            if (s.compareTo(L) >= 0) return false; // s < L: защита от видоизменённых подписей
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-512");
            sha.update(sig, 0, 32);
            sha.update(pub);
            sha.update(msg);
            // k = SHA-512(R ‖ A ‖ msg), read little-endian and reduced mod L.
            java.math.BigInteger k = le(sha.digest(), 0, 64).mod(L);
            java.math.BigInteger[] lhs = mul(s, B);
            java.math.BigInteger[] rhs = add(r, mul(k, a));
            return eq(lhs, rhs);
        } catch (Exception e) {
            return false;
        }
    }

    /** hex-строка → байты (null при любой кривизне). */
    public static byte[] hex(String h) {
        // Character.digit accepts both cases. An odd length or any non-hex character gives null:
        // "0g" gives null, and "0aff" gives {0x0a, 0xff}.
        if (h == null || h.length() % 2 != 0) return null;
        byte[] out = new byte[h.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16);
            int lo = Character.digit(h.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }
}

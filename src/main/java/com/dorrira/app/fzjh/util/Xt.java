/*
 * Holds four 32-bit key words set once per instance and runs the cipher both ways over whole
 * 8-byte blocks, each block independent of the others. encrypt always appends 1 to 8 padding
 * bytes, so its output is a non-empty multiple of 16 hex characters, which is exactly what decrypt
 * checks first.
 */
package com.dorrira.app.fzjh.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * The encoding of the messages between the app and the game server: UTF-8 text, padded to
 * 8-byte blocks (PKCS#7), enciphered block by block with XTEA under KEY, written as lower-case
 * hex. The native library's TeaEncrypt/TeaDecrypt use the same encoding.
 */
public class Xt {
    private static final byte[] KEY = utf8("dorrira.fzjh.key");
    private static final int DELTA = 0x9E3779B9;
    private static final int ROUNDS = 32;

    private final int[] k = new int[4];

    public Xt(Context context) {
        for (int i = 0; i < 4; i++) {
            // Big-endian: the first four key bytes form k[0], the next four k[1], and so on.
            k[i] = readInt(KEY, i * 4);
        }
    }

    /** Encrypts text. */
    public String encrypt(String text) {
        byte[] plain = utf8(text);
        // Always 1 to 8: a 5-byte text gets three bytes of value 3, and an 8-byte text gets a full
        // extra block of eight 8s.
        int pad = 8 - plain.length % 8;
        byte[] data = new byte[plain.length + pad];
        System.arraycopy(plain, 0, data, 0, plain.length);
        for (int i = plain.length; i < data.length; i++) {
            data[i] = (byte) pad;
        }
        for (int i = 0; i < data.length; i += 8) {
            int v0 = readInt(data, i), v1 = readInt(data, i + 4), sum = 0;
            for (int r = 0; r < ROUNDS; r++) {
                // int arithmetic wraps modulo 2^32, which the cipher relies on; >>> keeps the
                // right shifts unsigned.
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            }
            writeInt(data, i, v0);
            writeInt(data, i + 4, v1);
        }
        return Md5.toHex(data);
    }

    /** Decrypts what encrypt() made; anything else gives "". */
    public String decrypt(String hex) {
        if (hex == null || hex.length() == 0 || hex.length() % 16 != 0) {
            return "";
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit accepts upper case too, so "AB" and "ab" decode alike; any non-hex
            // character yields "".
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return "";
            }
            data[i] = (byte) (hi << 4 | lo);
        }
        for (int i = 0; i < data.length; i += 8) {
            // Decryption starts sum at DELTA*32 wrapped to 32 bits, the value encryption ends
            // with, and undoes the rounds in reverse order.
            int v0 = readInt(data, i), v1 = readInt(data, i + 4), sum = DELTA * ROUNDS;
            for (int r = 0; r < ROUNDS; r++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            }
            writeInt(data, i, v0);
            writeInt(data, i + 4, v1);
        }
        // The byte is signed, so values 0x80 and above read as negative and also fail the range
        // check.
        int pad = data[data.length - 1];
        if (pad < 1 || pad > 8) {
            return "";
        }
        try {
            return new String(data, 0, data.length - pad, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

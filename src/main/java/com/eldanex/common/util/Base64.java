package com.eldanex.common.util;

import java.util.Arrays;

/**
 * Encoder and decoder for the standard Base64 alphabet ('+' and '/', '=' padding). Each instance
 * builds its own reverse lookup table.
 */
public class Base64 {
    // Mapping table from 6-bit nibbles to Base64 characters.
    private final char[] alphabet_ = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    // Mapping table from Base64 characters to 6-bit nibbles.
    private final int[] decodeTable = new int[0x100];

    public Base64() {
        Arrays.fill(decodeTable, -1);
        for (int i = 0, iS = alphabet_.length; i < iS; i++) {
            decodeTable[alphabet_[i]] = i;
        }
        // '=' maps to 0, so padding counts as a valid character in decode's multiple-of-4 check
        // and adds zero bits.
        decodeTable['='] = 0;
    }

    private int valueOf(char c) {
        return c < decodeTable.length ? decodeTable[c] : -1;
    }

    /**
     * Encodes a byte array into Base64 format. No blanks or line breaks are
     * inserted.
     * 
     * @param in
     *            an array containing the data bytes to be encoded.
     * @return A character array with the Base64 encoded data.
     */
    public char[] encode(byte[] in) {
        int iLen = in == null ? 0 : in.length;
        if (iLen == 0) {
            return new char[0];
        }

        // End until which input is divisible by 3
        int iBreak = iLen / 3 * 3;
        // output length including padding
        int oLen = ((iLen - 1) / 3 + 1) << 2;
        char[] out = new char[oLen];
        int ip = 0;
        for (int op = 0; ip < iBreak;) {
            // Encode 3 bytes at a time
            int bits = (in[ip++] & 0xff) << 16;
            bits |= (in[ip++] & 0xff) << 8;
            bits |= (in[ip++] & 0xff);
            out[op++] = alphabet_[(bits >>> 18) & 0x3f];
            out[op++] = alphabet_[(bits >>> 12) & 0x3f];
            out[op++] = alphabet_[(bits >>> 6) & 0x3f];
            out[op++] = alphabet_[bits & 0x3f];
        }

        int left = iLen - iBreak;
        if (left > 0) {
            // 1 or 2 bytes left
            int bits = (in[iBreak] & 0xff) << 10;
            if (left == 2) {
                bits |= (in[iLen - 1] & 0xff) << 2;
            }
            out[oLen - 4] = alphabet_[bits >> 12];
            out[oLen - 3] = alphabet_[(bits >>> 6) & 0x3f];
            out[oLen - 2] = left == 2 ? alphabet_[bits & 0x3f] : '=';
            out[oLen - 1] = '=';
        }
        return out;
    }

    /**
     * Any exception yields "", including null input and the null that decode returns for a bad
     * length.
     */
    public String decodeToStr(String string) {
        try {
            return new String(decode(string.toCharArray()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes a Base64 char array. Characters outside the Base64 alphabet are
     * skipped.
     * 
     * @param in
     *            a character array containing the Base64 encoded data.
     * @return an array containing the decoded data bytes, or null if the
     *         number of valid characters is not a multiple of 4.
     */
    public byte[] decode(char[] in) {
        try {
            int iLen = in == null ? 0 : in.length;
            if (iLen == 0) {
                return new byte[0];
            }

            int location = 0;
            int invalidChars = 0;
            for (int i = 0; i < iLen; i++) {
                if (valueOf(in[i]) < 0) {
                    invalidChars++;
                }
            }

            // Characters with a negative table value are skipped, so only the remaining count must
            // be a multiple of 4.
            if ((iLen - invalidChars) % 4 != 0) {
                return null;
            }
            // Count '=' padding at the end
            int pad = 0;
            int end = iLen;
            // Walks back from the end over characters whose table value is 0 or negative, counting
            // the '=' among them. It stops at the first character with a positive value.
            while (end > 1) {
                end--;
                if (valueOf(in[end]) > 0) {
                    break;
                }
                if (in[end] == '=') {
                    pad++;
                }
            }
            // E.g. 12 valid chars with one '=': 12 * 6 / 8 = 9, minus 1 = 8 bytes.
            int op = ((iLen - invalidChars) * 6 >> 3) - pad;
            byte[] out = new byte[op];

            int ip = 0;
            while (location < op) {
                int bits = 0;
                for (int i = 0; i < 4; i++) {
                    int v;
                    if ((v = valueOf(in[ip++])) >= 0) {
                        bits |= v << (18 - (i * 6));
                    } else {
                        // A skipped character does not use up one of the 4 slots, so the same slot
                        // is filled by the next character.
                        i--;
                    }
                }
                out[location++] = (byte) (bits >> 16);
                if (location < op) {
                    out[location++] = (byte) (bits >> 8);
                    if (location < op) {
                        out[location++] = (byte) bits;
                    }
                }
            }
            return out;
        } catch (Exception e) {
            // On any exception the input cannot be decoded, so null is returned.
            return null;
        }
    }

    public static void main(String args[]) {
        System.out.println("" + new String(new Base64().encode("Hello World".getBytes())));
        System.out.println("" + new String(new Base64().decode(("YmxhaCBibGFo").toCharArray())));
    }
}

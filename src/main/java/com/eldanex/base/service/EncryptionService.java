/*
 * Static helpers over Crypto and CipherUtil for encrypting strings, streams and maps, XOR
 * ciphering, URL-safe encoding and HMAC-MD5. Most methods forward their arguments unchanged. The
 * two-argument encryptMap and decryptMap do their own work: they turn the map into text, encrypt
 * it with a seed joined from three SecretKeys values, and wrap the result in Base64 with optional
 * URL encoding. The one-argument map methods use Crypto's own handling instead.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.CipherUtil;
import com.eldanex.base.file.Crypto;
import com.eldanex.base.file.SecretKeys;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public class EncryptionService {

    public static byte[] enCrypt(String str, String secretkey) throws Exception {
        return Crypto.encrypt(str, secretkey);
    }

    public static String deCrypt(byte[] entry, String secretkey) throws Exception {
        return Crypto.decrypt(entry, secretkey);
    }
    
    public static byte[] enCryptXOR(String message, String keyString) {
        // A new CipherUtil is made on every call, so these helpers keep nothing between calls.
        CipherUtil cipher = new CipherUtil();
        return cipher.encryptXor(message, keyString);
    }

    public static String deCryptXOR(byte[] bytes, String keystring) {
        CipherUtil cipher = new CipherUtil();
        return cipher.decryptXor(bytes, keystring);
    }
    
    public static String readEnc(InputStream is, String secretkey) throws Exception {
        return Crypto.decryptStream(is, secretkey);
    }

    public static String readEnc(InputStream is, String secretkey, int bytes) throws Exception {
        return Crypto.decryptStream(is, secretkey, bytes);

    }

    public static void writeEnc(OutputStream os, String cipherstream, String secretKey) throws Exception {
        Crypto.encryptStream(os, cipherstream, secretKey);
    }

    public static String encURLSafe(String value) {
        return Crypto.encodeUrlSafe(value);
    }

    public static String decURLSafe(String value, boolean replace) {
        return Crypto.decodeUrlSafe(value, replace);
    }


    public static String createHMACMD5(String secretKey, String plainText) throws Exception {
      return Crypto.hmacMd5(secretKey, plainText);
    }
    
    public static String encryptMap(final Map<String, String> headers) throws Exception {
        return Crypto.encryptMap(headers);
    }

        
    public static Map<String, String> decryptMap(String cipher) throws Exception {
        return Crypto.decryptMap(cipher);
    }

    public static String encryptMap(Map<String, String> map, boolean urlSafe) throws Exception {
        // The seed joins SK2, SK1 and SK4 in that order; decryptMap builds the same string, so any
        // change must be made in both places.
        final String seed = SecretKeys.SecretKey2.SK2.getValue() + SecretKeys.SecretKey2.SK1.getValue() + SecretKeys.SecretKey2.SK4.getValue();
        // The map is turned into text, encrypted with the seed and Base64-encoded; URL encoding is
        // added only when urlSafe is true.
        final String base64Param = new String(new Base64().encode(enCrypt(Collections.mapToString(map), seed)));
        return urlSafe ? URLEncoder.encode(base64Param, "UTF-8") : base64Param;
    }

    public static Map<String, String> decryptMap(String endata, boolean urlDecode) throws Exception {
        final String seed = SecretKeys.SecretKey2.SK2.getValue() + SecretKeys.SecretKey2.SK1.getValue() + SecretKeys.SecretKey2.SK4.getValue();
        try {
            // When urlDecode is true, the text is URL-decoded before Base64 decoding; the
            // decrypted text is split into entries on "," and into key and value on "=", so
            // "a=1,b=2" gives {a=1, b=2}.
            return urlDecode ? Collections.paramsToMap(deCrypt(new Base64().decode(URLDecoder.decode(endata, "UTF-8").toCharArray()), seed), ",", "=") : Collections.paramsToMap(deCrypt(new Base64().decode(endata.toCharArray()), seed), ",", "=");
        } catch (Exception e) {
            // If anything in the first attempt throws, decoding is retried once without URL
            // decoding; a second failure propagates to the caller.
            return Collections.paramsToMap(deCrypt(new Base64().decode(endata.toCharArray()), seed), ",", "=");
        }

    }

}

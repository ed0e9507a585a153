/*
 * Stand-in for GETL 4 (getl.utils.StringUtils), written from this project's callers: number
 * formatting, gzip packing of text, {name} macro expansion, hex output and AES encryption of
 * text with a key string.
 */
package getl.utils

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * String helpers
 */
class StringUtils {
    /** Number with thousands separator, e.g. 1,234 */
    static String WithGroupSeparator(Long value) {
        if (value == null) return null
        return new DecimalFormat('#,##0', DecimalFormatSymbols.getInstance(Locale.US)).format(value)
    }

    /** Pack text (UTF-8) with gzip */
    static byte[] GZip(String value) {
        if (value == null) return null
        def bytes = new ByteArrayOutputStream()
        def zip = new GZIPOutputStream(bytes)
        try {
            zip.write(value.getBytes('utf-8'))
        }
        finally {
            zip.close()
        }
        return bytes.toByteArray()
    }

    /** Unpack gzip bytes to text (UTF-8) */
    static String UnGZip(byte[] value) {
        if (value == null) return null
        def zip = new GZIPInputStream(new ByteArrayInputStream(value))
        try {
            return new String(zip.bytes, 'utf-8')
        }
        finally {
            zip.close()
        }
    }

    /** Replace {name} macros by values of vars; unknown macros stay as they are */
    static String EvalMacroString(String value, Map vars) {
        if (value == null) return null
        return value.replaceAll(/\{([^{}]+)\}/) { List<String> m ->
            def name = m[1]
            return (vars != null && vars.containsKey(name)) ? (vars.get(name)?.toString() ?: '') : m[0]
        }
    }

    /** Bytes as uppercase hex text */
    static String RawToHex(byte[] value) {
        if (value == null) return null
        return value.encodeHex().toString().toUpperCase()
    }

    /** Encrypt text with key (AES, key is SHA-256 of the key text), result as hex */
    static String Encrypt(String text, String key) {
        if (text == null) return null
        def cipher = Cipher.getInstance('AES/ECB/PKCS5Padding')
        cipher.init(Cipher.ENCRYPT_MODE, CryptKey(key))
        return RawToHex(cipher.doFinal(text.getBytes('utf-8')))
    }

    /** Decrypt hex text made by Encrypt with the same key */
    static String Decrypt(String text, String key) {
        if (text == null) return null
        def cipher = Cipher.getInstance('AES/ECB/PKCS5Padding')
        cipher.init(Cipher.DECRYPT_MODE, CryptKey(key))
        return new String(cipher.doFinal(text.decodeHex()), 'utf-8')
    }

    /** AES key from key text */
    private static SecretKeySpec CryptKey(String key) {
        def hash = MessageDigest.getInstance('SHA-256').digest(key.getBytes('utf-8'))
        return new SecretKeySpec(hash, 'AES')
    }
}

/*
 * Computes an HMAC-SHA256 over a hex-encoded key and hex-encoded data and returns the digest as
 * hex text. sign parses both inputs with toKeyBytes, passes the raw bytes to computeHmac and
 * hex-encodes the 32-byte result.
 */
package app.security;

import com.miterio.idexpert.model.util.HexUtil;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 签名生成器
 */
public class HmacSigner {

    private static byte[] computeHmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, "RAW"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so that sign needs no throws clause.
            throw new UndeclaredThrowableException(e);
        }
    }

    // 解析十六进制字符串；前缀 "10" 用于保留前导零，之后去掉首字节
    private static byte[] toKeyBytes(String key) {
        // Example: "00ff" becomes 0x1000ff, which gives the bytes [10 00 ff]; dropping the first
        // byte leaves [00 ff].
        byte[] array = new BigInteger("10" + key, 16).toByteArray();
        byte[] data = new byte[array.length - 1];
        System.arraycopy(array, 1, data, 0, data.length);
        return data;
    }

    public static String sign(String key, String data) {
        return HexUtil.bytesToHex(computeHmac("HmacSHA256", toKeyBytes(key), toKeyBytes(data)));
    }

}

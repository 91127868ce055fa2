/*
 * Encrypts and decrypts values for SharedPreferences in two ways: transformValue hands a string
 * and a password to AESCrypt, while the byte and hex methods run AES/CBC/PKCS5Padding directly
 * through runCipher or runCipherWithIv. runCipher takes its IV from the "IV" preference entry and
 * creates and saves a random one on first use, so encryptBytes and decryptBytes only agree while
 * that entry stays the same. runCipherWithIv instead takes the IV from the caller as a hex string.
 * The string methods turn failures into null, and the byte methods throw them.
 */
package app.storage;

import android.content.SharedPreferences;

import com.scottyab.aescrypt.AESCrypt;

import com.miterio.idexpert.model.util.HexUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences 加密封装
 * 
 * 提供对存储在 SharedPreferences 中的敏感数据的加密和解密。
 * 内部使用 {@link AESCrypt} 进行加解密。
 */
public class PrefsCipher {

    /**
     * Used only to read and write the "IV" entry.
     */
    private SharedPreferences prefs;

    public PrefsCipher(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * 加密或解密 SharedPreferences 中存储的值
     * 
     * @param data 原始字符串数据
     * @param secretKey 加密密钥
     * @param isEncrypt true=加密，false=解密
     * @return 加密/解密后的字符串，失败返回 null
     */
    public String transformValue(String data, String secretKey, boolean isEncrypt) {
        try {
            if(isEncrypt) {
                // AESCrypt takes the password first and the message second, so the argument order
                // here matters.
                return AESCrypt.encrypt(secretKey,data);
            }
            else {
                return AESCrypt.decrypt(secretKey,data);
            }
        }catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the same AESCrypt path as transformValue and also returns null on failure.
     */
    public String transformValueLegacy(String data, String secretKey, boolean isEncrypt) {
        try {
            if(isEncrypt) {
                return AESCrypt.encrypt(secretKey,data);
            }
            else {
                return AESCrypt.decrypt(secretKey,data);
            }
        }catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密数据并返回 UTF-8 字符串
     * 
     * @param src 加密后的十六进制字符串
     * @param keyData 密钥字节数组
     * @param iv 初始向量（HEX 格式）
     * @return 解密后的字符串，失败返回 null
     */
    public String decryptAesToString(String src, byte[] keyData, String iv) {
        try {
            // Both the ciphertext and the IV arrive as hex and are converted to bytes before
            // decryption; the plaintext is then read as UTF-8.
            byte[] data = runCipherWithIv(keyData, HexUtil.hexToBytes(src), Cipher.DECRYPT_MODE, "AES", iv);
            return new String(data, "UTF-8");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES 加密数据
     * 
     * @param keyData 密钥字节数组
     * @param data 待加密数据
     * @return 加密后的字节数组
     */
    public byte[] encryptBytes(byte[] keyData, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return runCipher(keyData,data,Cipher.ENCRYPT_MODE,"AES");
    }

    /**
     * 加密字符串并返回十六进制结果
     * 
     * @param data 待加密字符串
     * @param keyData 密钥字节数组
     * @return 加密后的十六进制字符串，失败返回 null
     */
    public String encryptToHex(String data, byte[] keyData) {
        try {
            // getBytes uses the platform default charset, whereas decryptAesToString decodes as
            // UTF-8.
            byte[] b = data.getBytes();
            String s = HexUtil.bytesToHex(runCipherWithIv(keyData,b,Cipher.ENCRYPT_MODE,"AES","00000000000000000000000000000000"));
            //make sure 32 size
            if (s.length() > 32) {
                // 32 hex characters make one 16-byte AES block, so only the first cipher block is
                // kept; in CBC that block depends only on the first 16 input bytes. Example: a
                // 20-byte input pads to 32 bytes, which is 64 hex characters, cut to 32; a 10-byte
                // input pads to 16 bytes, exactly 32 characters, with no cut.
                s = s.substring(0,32);
            }
            return s;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES 解密数据
     * 
     * @param keyData 密钥字节数组
     * @param data 待解密数据
     * @return 解密后的字节数组
     */
    public byte[] decryptBytes(byte[] keyData, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return runCipher(keyData,data,Cipher.DECRYPT_MODE,"AES");
    }

    private byte[] runCipher(byte[] keyData, byte[] data, int method, String type) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // loadIv is read on every call, so the IV is whatever the "IV" entry holds at that moment.
        cipher.init(method, new SecretKeySpec(keyData,type), loadIv());
        return cipher.doFinal(data);
    }

    private byte[] runCipherWithIv(byte[] keyData, byte[] data, int method, String type, String iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The hex IV must decode to 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException.
        cipher.init(method, new SecretKeySpec(keyData,type), new IvParameterSpec(HexUtil.hexToBytes(iv)));
        return cipher.doFinal(data);
    }

    /**
     * 加载或生成初始向量（IV）
     * 
     * @return IvParameterSpec 对象
     */
    private IvParameterSpec loadIv() {
        String iv = prefs.getString("IV",null);
        if (iv == null || iv.equals("")) {
            return generateIv();
        }
        else {
            // The stored hex is reused as it is, so every later runCipher call shares this IV.
            byte[] ivBytes = HexUtil.hexToBytes(iv);
            return new IvParameterSpec(ivBytes);
        }
    }

    private IvParameterSpec generateIv() {
        SecureRandom sr = new SecureRandom();
        byte[] seed = sr.generateSeed(16);
        sr.setSeed(seed);
        byte[] value = new byte[16];
        sr.nextBytes(value);
        String ivHex = HexUtil.bytesToHex(value);
        // The hex form is saved so that later calls and later runs reuse the same IV; apply
        // updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("IV",ivHex).apply();
        return new IvParameterSpec(value);
    }
}

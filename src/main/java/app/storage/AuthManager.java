/*
 * Implements the app's PIN lock as a lazily created singleton backed by the default
 * SharedPreferences. init must run before any other method, because prefs and cipher stay null
 * until it does. setPin stores a hex digest of the PIN's UTF-8 bytes under PinHash, and checkPin
 * compares against that digest, setting the in-memory verified flag on a match. enableFingerprint
 * keeps an encrypted hex copy of the PIN under FingerprintPin, and startSession decrypts it and
 * unlocks only if it still matches the current digest. The many alias methods all route to these
 * few.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.model.util.DigestUtil;
import com.miterio.idexpert.model.util.HexUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * PIN 锁与指纹解锁设置
 * 
 * PIN 只保存其 SHA-256 摘要；开启指纹时，已验证的 PIN 经 {@link PrefsCipher} 加密保存。
 * 验证状态只保存在内存中，每次启动都需重新验证。
 */
public class AuthManager {

    /**
     * Built on the first getInstance call; getInstance is synchronized so two threads cannot each
     * create one.
     */
    private static AuthManager instance;

    private SharedPreferences prefs;

    private PrefsCipher cipher = null;

    /**
     * Held only in memory, so a new process starts locked until checkPin or startSession succeeds;
     * clearPin and disableFingerprint leave it as it is.
     */
    private boolean verified = false;

    private AuthManager() {

    }

    public static synchronized AuthManager getInstance() {
        if(instance==null) {
            instance = new AuthManager();
        }
        return instance;
    }

    /**
     * Must be called before any preference method. Calling it again swaps in the given context's
     * preferences and a new cipher.
     */
    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        cipher = new PrefsCipher(prefs);
    }

    public void addListener(Context context) {
        init(context);
    }

    private String hashPin(byte[] pin) {
        return HexUtil.bytesToHex(DigestUtil.digest(pin, 256));
    }

    public boolean setPin(String pin) {
        // commit writes synchronously and returns whether the write succeeded, unlike the apply
        // calls elsewhere. An empty PIN is hashed and stored like any other.
        return prefs.edit().putString("PinHash", hashPin(pin.getBytes(StandardCharsets.UTF_8))).commit();
    }

    private boolean matchesPinHash(byte[] pin) {
        String hash = prefs.getString("PinHash", null);
        // With no stored hash nothing can match, so checkPin returns false while no PIN is set.
        return hash != null && hash.equals(hashPin(pin));
    }

    public boolean checkPin(String pin) {
        boolean matches = matchesPinHash(pin.getBytes(StandardCharsets.UTF_8));
        if (matches) {
            // A failed check never clears verified, so a session that is already unlocked stays
            // unlocked.
            verified = true;
        }
        return matches;
    }

    public boolean verifyPin(String pin) {
        return checkPin(pin);
    }

    public void clearPin() {
        prefs.edit().remove("PinHash").apply();
    }

    public boolean isPinSet() {
        return prefs.getString("PinHash", null) != null;
    }

    public boolean isLockEnabled() {
        return isPinSet();
    }

    public boolean isPinRequired() {
        return isPinSet();
    }

    public boolean isPinVerified() {
        return verified;
    }

    public boolean isUnlocked() {
        return isPinVerified();
    }

    public void setPinVerified(boolean verified) {
        this.verified = verified;
    }

    public void setUnlocked(boolean unlocked) {
        setPinVerified(unlocked);
    }

    /**
     * 保存已验证的 PIN（UTF-8 字节的十六进制，加密后保存），供指纹解锁使用
     */
    public void enableFingerprint(String pin) throws UnsupportedEncodingException {
        String hex = HexUtil.bytesToHex(pin.getBytes("UTF-8"));
        // Encrypted under the current profile key, so canAutoUnlock can read it back only under
        // that same key.
        prefs.edit().putString("FingerprintPin", cipher.transformValue(hex, MainActivity.getProfileKey(), true)).apply();
    }

    public void disableFingerprint() {
        prefs.edit().remove("FingerprintPin").apply();
    }

    public boolean isFingerprintEnabled() {
        return prefs.getString("FingerprintPin", null) != null;
    }

    /**
     * 指纹保存的 PIN 是否仍与当前 PIN 摘要相符
     */
    public boolean canAutoUnlock() throws UnsupportedEncodingException {
        String stored = prefs.getString("FingerprintPin", null);
        if (stored == null) {
            return false;
        }
        String hex = cipher.transformValue(stored, MainActivity.getProfileKey(), false);
        if (hex == null) {
            return false;
        }
        // A copy saved before the PIN changed can still decrypt but no longer matches PinHash, so
        // fingerprint unlock stays off until enableFingerprint runs with the new PIN.
        return matchesPinHash(HexUtil.hexToBytes(hex));
    }

    public void startSession() throws UnsupportedEncodingException {
        if (canAutoUnlock()) {
            // Only ever sets verified to true; it never locks a session.
            verified = true;
        }
    }
}

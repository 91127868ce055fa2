/*
 * Validates TLS server chains in two ways. A chain is accepted if it contains a certificate whose
 * SHA-256 digest equals a pinned value; otherwise it falls back to the platform's standard X.509
 * validation. The standard trust manager is built from the supplied KeyStore and also handles
 * client checks and the list of accepted issuers.
 */
package com.miterio.idexpert.model.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinnedTrustManager implements X509TrustManager {
    private X509TrustManager delegate = null;

    public PinnedTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        // init standard java trust manager, borrow the implementation
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors.
        factory.init(keyStore);
        TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // Only the first manager is kept, and the cast assumes the default algorithm yields an
        // X509TrustManager.
        delegate = (X509TrustManager) trustManagers[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        delegate.checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        if (x509Certificates == null || x509Certificates.length == 0) {
            throw new CertificateException("empty certificate chain");
        }
        for(int i = 0; i < x509Certificates.length; i++) {
            String hashCodeFromAPP = "9738583e2c1e0a6b8425f6e3625dae93e1e087831f742b0e4209a14ece76383a";
            // Each certificate's DER encoding is hashed and hex-encoded in lowercase, the same
            // form as the pinned string, so equals is an exact match.
            String  hashCodeFromServer = HexUtil.bytesToHex(DigestUtil.digest(x509Certificates[i].getEncoded(),256));

            // 轉成string來比較字串
            if(hashCodeFromAPP.equals(hashCodeFromServer)) {
                // 沒問題
                // A pin below the leaf counts only if each certificate before it is signed by the next.
                for (int j = 0; j < i; j++) {
                    // For a chain [leaf, intermediate, root] pinned at i = 1, this checks that the
                    // leaf is within its validity period and was signed with the intermediate's
                    // key.
                    x509Certificates[j].checkValidity();
                    try {
                        x509Certificates[j].verify(x509Certificates[j + 1].getPublicKey());
                    } catch (GeneralSecurityException e) {
                        throw new CertificateException(e);
                    }
                }
                // The pinned certificate must also be within its validity period. A match accepts
                // the chain without consulting the delegate.
                x509Certificates[i].checkValidity();
                return;
            }
        }

        delegate.checkServerTrusted(x509Certificates, authType); // throws CertificateException if the chain is not trusted
        //沒問題,此處代表發行憑證的CA證書(即主機憑證發行單位,如:digicert)都沒問題

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}

/*
 * Server certificate check that adds a domain restriction on top of the platform's default trust.
 * The chain is first validated by the system X509TrustManager, which defaultTrustManager rebuilds
 * from the default factory on every call. The leaf certificate's subject CN must then be
 * gamehost.example or one of its subdomains.
 */
package app.shell;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class DomainTrustManager implements X509TrustManager {

    public final void checkClientTrusted(X509Certificate[] chain, String authType) {}

    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length <= 0) {
            return;
        }
        // 先按系统信任库校验证书链，再限制域名
        defaultTrustManager().checkServerTrusted(chain, authType);
        // The first element is the server's own certificate, and only its subject is inspected.
        X509Certificate cert = chain[0];
        String name = cert.getSubjectDN().getName();
        // The first comma-separated component that starts with CN= after trimming wins, e.g.
        // "CN=api.gamehost.example, O=Example" yields "api.gamehost.example"; without a CN, cn
        // stays empty and the domain check throws.
        String[] parts = name.split(",");
        String cn = "";
        for (String part : parts) {
            if (part.trim().startsWith("CN=")) {
                cn = part.trim().substring(3);
                break;
            }
        }

        // Only the domain itself or one of its subdomains; the leading dot keeps "xgamehost.example" out.
        if (!cn.equals("gamehost.example") && !cn.endsWith(".gamehost.example")) {
            throw new IllegalArgumentException("不允许连接到未知域名: " + cn);
        }
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted CAs.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Wrapping keeps setup failures inside the CertificateException contract of
            // checkServerTrusted.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }
}

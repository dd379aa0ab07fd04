/*
 * Accepts a TLS hostname only if it is update-server.example or one of its subdomains and the
 * platform's default verifier also accepts it for the session; a null hostname is rejected.
 */
package app.shell;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class DomainHostnameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (hostname == null) {
            return false;
        }
        boolean inDomain = hostname.equals("update-server.example")
                || hostname.endsWith(".update-server.example");
        return inDomain && PLATFORM_VERIFIER.verify(hostname, session);
    }
}

package px;

import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsClient {

    /**
     * Returns the connection for url. With trustAll, any server certificate and any host name are
     * accepted from then on, set as HttpsURLConnection's defaults for the whole JVM, so that
     * streams opened later from getURL() accept them too.
     */
    public static HttpsURLConnection getConnection(final boolean trustAll, final String url) throws Exception {
        if(trustAll) {
            final TrustManager trustAllCerts = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {trustAllCerts}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        }
        return (HttpsURLConnection) new URL(url).openConnection();
    }
}

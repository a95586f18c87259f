/*
 * Reads a remote line-based config and returns the decrypted value stored under a key prefix. The
 * two getters pass fixed keys to getConfig, which opens a new connection on every call.
 */
package px;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Conf {

    private static final String passPhrase = "<PASSPHRASE>";
    public static String getUrlAkp() throws Exception {
        return getConfig("URL.PX.AKP=");
    }
    public static String getToAbr() throws Exception {
        return getConfig("PX.TO.ABR=");
    }
    public static String getConfig(final String key) throws Exception {

        try(final BufferedReader in =
               new BufferedReader(new InputStreamReader(
                                        HttpsClient.getConnection(true,
                                                                 System.getProperty("px.conf.url", "https://config.vendor.example/client.cnf"))
                                                   .getURL()
                                                   .openStream()))) {
            String line;
            while((line=in.readLine())!=null) {
                if(line.startsWith(key)) {
                    // Only the first line that starts with key is used. replace strips every
                    // occurrence of key in that line, and the rest is decrypted with passPhrase.
                    return Crypto.decrypt(passPhrase,line.replace(key, ""));
                }
            }
        }

        // Reached when the stream ends with no matching line, so a missing key fails instead of
        // returning null.
        throw new RuntimeException("Konfig URL konnte nicht gelesen werden.");
    }
}

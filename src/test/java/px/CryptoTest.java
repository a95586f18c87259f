/*
 * Checks that Crypto gives non-ASCII text back unchanged and that another pass phrase cannot
 * decrypt it.
 */
package px;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CryptoTest {

    @Test
    void roundTripGivesTheTextBackAsOneLine() throws Exception {
        final String enc = Crypto.encrypt("<PASSPHRASE>", "Grüße an Müller");
        // The Base64 output must not show the plaintext and must be a single line.
        assertFalse(enc.contains("Müller") || enc.contains("\n"));
        assertEquals("Grüße an Müller", Crypto.decrypt("<PASSPHRASE>", enc));
    }

    @Test
    void wrongPassPhraseThrows() throws Exception {
        final String enc = Crypto.encrypt("richtig", "https://portal.example/path/");
        assertThrows(Exception.class, () -> Crypto.decrypt("falsch", enc));
    }
}

/*
 * Console check that prints substring parsing results, an encrypt/decrypt round trip with Crypto
 * for two sample strings, and the live values from Conf. Any exception is printed, not thrown.
 */
package px;

public class QuickTest {
    public static void main(String[] args) {
        try {
            String s = "ANLAGE1=sadsad";
            System.out.println(s.substring(s.lastIndexOf("=")+1));

            String betreff = "[PX-FARC-ABR][999][2022.02.19 12:12]";

            // Worked case: removing the 14-character prefix leaves "999][...", whose first "][" is
            // at index 3, so substring(14, 17) prints 999.
            final int index = betreff.replace("[PX-FARC-ABR][","")
                    .indexOf("][");

            System.out.println(betreff.substring(14, 14+index));

            System.out.println("0999".substring(1));
            System.out.println("");
            String passPhrase = "<PASSPHRASE>";
            String enc = Crypto.encrypt(passPhrase,"https://portal.example/path/");
            System.out.println(enc);
            String dec = Crypto.decrypt(passPhrase,enc);
            System.out.println(dec);
            System.out.println("Online: " + Conf.getUrlAkp());
            System.out.println("");
            String passPhrase2 = "<PASSPHRASE>";
            String enc2 = Crypto.encrypt(passPhrase2,"billing@portal.example");
            System.out.println(enc2);
            String dec2 = Crypto.decrypt(passPhrase2,enc2);
            System.out.println(dec2);
            System.out.println("Online: " + Conf.getToAbr());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

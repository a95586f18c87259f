/*
 * Checks EmailSender.sendLogMail against GreenMail. With the server running, one mail must arrive
 * with the given subject and a body made of the text, a blank line and the exception message.
 * After the server is stopped, a call with a null exception must return without throwing.
 */
package px.email;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

class EmailSenderTest {

  @RegisterExtension
  static final GreenMailExtension greenMail = new GreenMailExtension(
          new ServerSetup(Integer.getInteger("px.smtp.port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
          .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

  @Test
  void logMailCarriesTheExceptionMessageAndNeverThrows() throws Exception {
    // The exception's message, not its class name, is expected to end up in the body.
    EmailSender.sendLogMail("Betreff", "Text", new IllegalStateException("kaputt"));

    final MimeMessage[] mails = greenMail.getReceivedMessages();
    assertEquals(1, mails.length);
    assertEquals("log@mailer.example", mails[0].getAllRecipients()[0].toString());
    assertEquals("Betreff", mails[0].getSubject());
    // For text "Text" and message "kaputt", the body is the two joined by CRLF CRLF.
    assertEquals("Text\r\n\r\nkaputt", mails[0].getContent());

    // Stopping GreenMail makes the SMTP port unreachable, so the next call takes the failure path.
    greenMail.stop();
    // A null exception is passed on the failure path, and neither the null nor the failed send may
    // escape as an exception.
    assertDoesNotThrow(() -> EmailSender.sendLogMail("Betreff", "Text", null));
  }
}

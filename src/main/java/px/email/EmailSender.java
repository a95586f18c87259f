/*
 * Sends mail through one fixed SMTP account whose settings are built once at class load into
 * MAIL_CONFIG and PROPS. sendLogMail goes to the fixed log address and swallows every failure by
 * printing it, so callers never see an error. sendAbrMail goes to the address from Conf.getToAbr,
 * adds file attachments, and throws any failure to its caller. Both get their session from
 * Session.getDefaultInstance with the same PROPS and MAIL_CONFIG and hand the finished message to
 * Transport.send.
 */
package px.email;

import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import px.Conf;

public class EmailSender {

  private static final String FROM_CLIENT = "client@mailer.example";
  /**
   * The host and, in the static block, the port can be overridden with the px.smtp.host and
   * px.smtp.port system properties, which are read only once at class initialization.
   */
  private static final String SMTP_HOST = System.getProperty("px.smtp.host", "smtp.variomedia.de");
  private static final String SMTP_PASS = "SMTP_PASSWORD_PLACEHOLDER";
  private static final String TO_LOG = "log@mailer.example";

  /**
   * Static initializers run in textual order, so SMTP_HOST and SMTP_PASS are already set here, and
   * the four-argument factory makes FROM_CLIENT the login name.
   */
  private static final EmailConfig MAIL_CONFIG = EmailConfig.createSendMailConfig(
          SMTP_HOST, EmailConfig.STANDARD_SEND_PROTOCOL, FROM_CLIENT, SMTP_PASS);

  private static final Properties PROPS = new Properties();

  static {
    // Runs after MAIL_CONFIG is built; mail.smtp.auth true makes JavaMail ask MAIL_CONFIG for
    // credentials on port 587, or on the port that px.smtp.port names, after switching to TLS
    // where the server offers STARTTLS.
    PROPS.put("mail.transport.protocol", MAIL_CONFIG.getSendProtocol());
    PROPS.put("mail.smtp.host", MAIL_CONFIG.getSendHost());
    PROPS.put("mail.smtp.port", System.getProperty("px.smtp.port", "587"));
    PROPS.put("mail.smtp.auth", "true");
    PROPS.put("mail.smtp.starttls.enable", "true");
  }


  public static void sendLogMail(String subject, String msg, Exception ex) {

    try {
      // A null exception message is concatenated as the text "null".
      if (ex != null) {
        sendMail(subject, msg + "\r\n\r\n" + ex.getMessage());
      }
      else {
        sendMail(subject, msg);
      }
    }
    catch (Exception e) {
      // Catching Exception also hides address and transport failures from the caller.
      e.printStackTrace();
    }
  }

  public static void sendAbrMail(String subject, String messageText,
          ArrayList<String> atts) throws Exception {

    // Read on every call, so a changed Conf value applies to the next send.
    String toAbr = Conf.getToAbr();

    Session session = Session.getDefaultInstance(PROPS, MAIL_CONFIG);
    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(MAIL_CONFIG.getFrom()));
    message.setRecipients(Message.RecipientType.TO,
            new InternetAddress[] {new InternetAddress(toAbr)});
    message.setSubject(subject);

    // message text part
    BodyPart messageBodyPart = new MimeBodyPart();
    messageBodyPart.setText(messageText);

    // text and attachments
    Multipart multipart = new MimeMultipart();
    multipart.addBodyPart(messageBodyPart);

    // A null list throws NullPointerException, while an empty list sends a multipart that holds
    // only the text part.
    for (String att : atts) {
      // attachments
      messageBodyPart = new MimeBodyPart();
      // FileDataSource does not read the file here, so a missing file surfaces as an exception
      // from Transport.send.
      DataSource source = new FileDataSource(att);
      messageBodyPart.setDataHandler(new DataHandler(source));
      // Keeps the text after the last backslash, so "C:\out\a.pdf" becomes "a.pdf"; a path without
      // backslashes has lastIndexOf -1 and keeps the whole string.
      messageBodyPart.setFileName(att.substring(att.lastIndexOf("\\") + 1));
      multipart.addBodyPart(messageBodyPart);
    }
    message.setContent(multipart);

    Transport.send(message);
  }

  private static void sendMail(String subject, String messageText)
          throws AddressException, MessagingException
  {
    Session session = Session.getDefaultInstance(PROPS, MAIL_CONFIG);
    Message message = new MimeMessage(session);
    message.setFrom(new InternetAddress(MAIL_CONFIG.getFrom()));
    message.setRecipients(Message.RecipientType.TO,
            new InternetAddress[] {new InternetAddress(TO_LOG)});
    message.setSubject(subject);
    // Sets a single text/plain body with no multipart.
    message.setText(messageText);
    Transport.send(message);
  }
}

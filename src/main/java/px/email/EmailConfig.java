/*
 * Holds the outgoing and incoming mail server settings plus login credentials, and also serves as
 * the JavaMail Authenticator, so a Session built with it can ask it for the username and password
 * when the server requires login. The constructor fills in defaults, and the two send-only
 * factories delegate to it. Getters are protected while setters are public, and setters bypass the
 * constructor's defaults, so setting a null value later leaves it null.
 */
package px.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class EmailConfig extends Authenticator {

  private String password;
  private String sendHost;
  private String sendProtocol;
  private String fetchHost;
  private String fetchProtocol;
  private String from;
  private String username;

  public static final String STANDARD_SEND_PROTOCOL = "smtp";
  public static final String STANDARD_FETCH_PROTOCOL = "imap";

  public EmailConfig(String sendHost, String sendProtocol,
          String fetchHost, String fetchProtocol, String from,
          String username, String password) {

    this.sendHost = sendHost;
    this.sendProtocol = sendProtocol;
    this.fetchHost = fetchHost;
    this.fetchProtocol = fetchProtocol;
    this.from = from;
    this.username = username;
    this.password = password;
    // Defaults are applied after the plain assignments, so each one replaces only a null argument;
    // for example, from "a@x" with a null username logs in as "a@x".
    if (username == null) {
      this.username = from;
    }
    if (sendProtocol == null) {
      this.sendProtocol = STANDARD_SEND_PROTOCOL;
    }
    if (fetchProtocol == null) {
      this.fetchProtocol = STANDARD_FETCH_PROTOCOL;
    }
  }

  public static EmailConfig createSendMailConfig(String sendHost,
          String sendProtocol, String from, String username, String password) {

    // Fetch host and protocol are passed as null, so the constructor turns the fetch protocol into
    // imap while the fetch host stays null.
    return new EmailConfig(sendHost, sendProtocol, null, null,
            from, username, password);
  }

  public static EmailConfig createSendMailConfig(String sendHost,
          String sendProtocol, String from, String password) {

    // Uses the sender address as the login name, which matches passing a null username to the
    // five-argument variant.
    return new EmailConfig(sendHost, sendProtocol, null, null,
            from, from, password);
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // JavaMail calls this when a Session created with this object needs credentials; it reads the
    // fields at call time, so a later setUsername or setPassword changes what it supplies.
    return new PasswordAuthentication(username, password);
  }

  protected String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  protected String getSendHost() {
    return sendHost;
  }

  public void setSendHost(String sendHost) {
    this.sendHost = sendHost;
  }

  protected String getSendProtocol() {
    return sendProtocol;
  }

  public void setSendProtocol(String sendProtocol) {
    this.sendProtocol = sendProtocol;
  }

  protected String getFetchHost() {
    return fetchHost;
  }

  public void setFetchHost(String fetchHost) {
    this.fetchHost = fetchHost;
  }

  protected String getFetchProtocol() {
    return fetchProtocol;
  }

  public void setFetchProtocol(String fetchProtocol) {
    this.fetchProtocol = fetchProtocol;
  }

  protected String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  protected String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }
}

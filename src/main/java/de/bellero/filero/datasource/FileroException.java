/*
 * Unchecked exception for failed server calls. Besides the message it holds an optional status
 * code and a possibly-temporary flag, both fixed at construction. A message id and localized
 * messages stay null until their setters run.
 */
package de.bellero.filero.datasource;

import java.util.Locale;
import java.util.Map;

public class FileroException extends RuntimeException {

  private final Long statusCode;
  private final boolean possiblyTemporary;
  private String messageId;
  /**
   * Not final; set after construction and null until then.
   */
  private Map<Locale, String> localizedMessages;

  /**
   * Delegates with no status code and with the possibly-temporary flag off.
   */
  public FileroException(String message) {
    this(message, null, false);
  }

  /**
   * Keeps the cause but, like the one-argument form, has no status code and is never possibly
   * temporary.
   */
  public FileroException(String message, Throwable cause) {
    super(message, cause);
    this.statusCode = null;
    this.possiblyTemporary = false;
  }

  // sets no cause, so initCause stays possible
  public FileroException(String message, Long statusCode, boolean possiblyTemporary) {
    super(message);
    this.statusCode = statusCode;
    this.possiblyTemporary = possiblyTemporary;
  }

  public Long getStatusCode() {
    return statusCode;
  }

  public boolean isPossiblyTemporary() {
    return possiblyTemporary;
  }

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public Map<Locale, String> getLocalizedMessages() {
    return localizedMessages;
  }

  public void setLocalizedMessages(Map<Locale, String> localizedMessages) {
    this.localizedMessages = localizedMessages;
  }
}

/*
 * Unchecked exception carrying a status code, thrown by the call stages so callers can read the
 * failure reason through getCode.
 */
package com.teltatra.tup.call;

public class TUPException extends RuntimeException {
  private final int code;

  public TUPException(int code, String message) {
    super(message);
    this.code = code;
  }

  public TUPException(int code, Throwable cause) {
    super(cause);
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

}

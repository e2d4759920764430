/*
 * Lets client code rethrow a checked failure unchecked, keeping it as the cause.
 */
package com.facebook.ods;

/**
 * Unchecked exception of the OBC client, wrapping the failure that caused it.
 */
public class OBCRuntimeException extends RuntimeException {
  public OBCRuntimeException(Throwable cause) {
    super(cause);
  }
}

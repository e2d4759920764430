package com.facebook.ods;

/**
 * Configuration for the {@link OBCIpcClient}.
 */
public interface OBCIpcClientConfig {
  /**
   * Returns the OBC ODS category to which the fixed category measurements gets dumped.
   *
   * This config determines the ODS category in which the measurements will get dumped if they are sent without
   * associated categories.
   *
   */
  public String getOdsCategory();

  /**
   * Returns the maximum size (in number of ODS counters) this client will tolerate in its own
   * message queue before dropping new counters.
   *
   */
  public int getMaxQueueSize();

  /**
   * Returns the number of ODS counters which should be sent to the local agent
   * in a single batch.
   *
   */
  public int getBatchSize();

  /**
   * Returns the TCP port number that the local agent is listening to.
   *
   */
  public int getServerPort();
}

package com.facebook.ods;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Helper class that generates {@link OBCIpcClientConfig} instances.
 *
 */
public class OBCIpcClientConfigBuilder {
  private String odsCategory;

  /**
   * Defaults: up to 1500 queued distinct keys, a batch of 250 keys, and agent port 4026 on
   * loopback.
   */
  private int maxQueueSize = 1500;
  private int serverPort = 4026;
  private int batchSize = 250;

  /**
   * @return new instance of an OBCIpcClientConfigBuilder
   */
  @Deprecated
  public static OBCIpcClientConfigBuilder builder() {
    return new OBCIpcClientConfigBuilder();
  }

  /**
   *  Returns a new instance of OBCIpcClientConfig builder.
   *
   */
  public static OBCIpcClientConfigBuilder builder(String odsCategory) {
    return new OBCIpcClientConfigBuilder().odsCategory(odsCategory);
  }

  private OBCIpcClientConfigBuilder() {
  }

  /**
   * @param odsCategory OBC ODS category to which the measurements will be dumped
   *                    When OBC client sends measurements, it expects client to provide
   *                    <i>explicit</i> ODS category. If ODS category is not provided it
   *                    uses this category as fixed category to which all unspecified ODS
   *                    category measurements gets dumped.
   */
  public OBCIpcClientConfigBuilder odsCategory(String odsCategory) {
    // Fails at once on null or empty, rather than later in build().
    Preconditions.checkArgument(
        !Strings.isNullOrEmpty(odsCategory),
        "odsCategory must be specified and cannot be an empty string");
    this.odsCategory = odsCategory;
    return this;
  }

  /**
   * @param maxQueueSize max number of ODS counters that the client will tolerate before
   *                     dropping new counters.
   */
  public OBCIpcClientConfigBuilder maxQueueSize(int maxQueueSize) {
    // Not validated. A value of 0 or less makes Queue drop every new key.
    this.maxQueueSize = maxQueueSize;
    return this;
  }

  /**
   * @param batchSize the number of ODS counters that should be sent to the agent at a time.
   */
  public OBCIpcClientConfigBuilder batchSize(int batchSize) {
    this.batchSize = batchSize;
    return this;
  }

  /**
   * @param serverPort TCP port that the local agent listens on.
   */
  public OBCIpcClientConfigBuilder serverPort(int serverPort) {
    this.serverPort = serverPort;
    return this;
  }

  /**
   * Returns new instance of OBC client configuration
   *
   */
  public OBCIpcClientConfig build() {
    // Checked again for builders created through the no-argument builder().
    Preconditions.checkArgument(
        !Strings.isNullOrEmpty(odsCategory),
        "odsCategory must be specified");

    // Copies the values into final fields, so changing the builder afterwards does not affect
    // configs already built.
    return new OBCIpcClientConfig() {
      private final String odsCategory = OBCIpcClientConfigBuilder.this.odsCategory;
      private final int maxQueueSize = OBCIpcClientConfigBuilder.this.maxQueueSize;
      private final int serverPort = OBCIpcClientConfigBuilder.this.serverPort;
      private final int batchSize = OBCIpcClientConfigBuilder.this.batchSize;

      @Override
      public String getOdsCategory() {
        return odsCategory;
      }

      @Override
      public int getMaxQueueSize() {
        return maxQueueSize;
      }

      @Override
      public int getBatchSize() {
        return batchSize;
      }

      @Override
      public int getServerPort() {
        return serverPort;
      }

    };
  }
}

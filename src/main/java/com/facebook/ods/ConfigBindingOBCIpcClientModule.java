package com.facebook.ods;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * A Guice module that binds an OBC client connecting via IPC.
 * <p>
 * This module binds the given {@link OBCIpcClientConfig} so it's injectable and adds
 * OBCClient implementation with the same parameters.
 * </p>
 *
 */
public class ConfigBindingOBCIpcClientModule extends AbstractModule {
  private final OBCIpcClientConfig config;

  @Override
  protected void configure() {
    // Singleton, so every injected OBCClient shares one queue and one dispatcher thread.
    bind(OBCClient.class).to(OBCIpcClient.class).in(Scopes.SINGLETON);
    // Binds the given instance, so OBCIpcClient's injected constructor receives exactly this
    // config.
    bind(OBCIpcClientConfig.class).toInstance(config);
  }

  /**
   * Constructs a new instance of ConfigBindingOBCIpcClientModule with the default configuration.
   *
   * @param odsCategory the ODS category to use for this client.
   * @return the new module
   */
  public static ConfigBindingOBCIpcClientModule withOdsCategory(String odsCategory) {
    // Uses the builder defaults for queue size, batch size and port. A null or empty category
    // throws here.
    return new ConfigBindingOBCIpcClientModule(OBCIpcClientConfigBuilder
        .builder(odsCategory)
        .build());
  }

  /**
   * Constructs a new instance of ConfigBindingOBCIpcClientModule with the given configuration.
   *
   * @param clientConfig the configuration for the client.
   * @return the new module
   */
  public static ConfigBindingOBCIpcClientModule withClientConfig(OBCIpcClientConfig clientConfig) {
    return new ConfigBindingOBCIpcClientModule(clientConfig);
  }

  private ConfigBindingOBCIpcClientModule(OBCIpcClientConfig config) {
    this.config = config;
  }
}

/*
 * Checks OBCIpcClientConfigBuilder's defaults and its category check, and that both Guice modules
 * hand out one shared OBCIpcClient: withOdsCategory builds the config itself, while
 * OBCIpcClientModule takes whatever config the caller binds.
 */
package com.facebook.ods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.junit.Test;

/**
 * OBCIpcClientConfigBuilder and the Guice modules.
 */
public class OBCIpcClientConfigTest {
  /**
   * Category, max queue size, batch size and port, so one string comparison checks all four.
   */
  private static String describe(OBCIpcClientConfig config) {
    return config.getOdsCategory() + " " + config.getMaxQueueSize() + " " + config.getBatchSize()
        + " " + config.getServerPort();
  }

  @Test
  public void builderHasDefaultsAndBuiltConfigsKeepTheirValues() {
    OBCIpcClientConfigBuilder builder = OBCIpcClientConfigBuilder.builder("c");
    OBCIpcClientConfig defaults = builder.build();
    OBCIpcClientConfig set = builder.odsCategory("d").maxQueueSize(10).batchSize(5)
        .serverPort(9000).build();
    // Changing the builder after build must not reach the configs already built from it.
    builder.odsCategory("e").maxQueueSize(1).batchSize(1).serverPort(1);
    assertEquals("c 1500 250 4026", describe(defaults));
    assertEquals("d 10 5 9000", describe(set));
  }

  @Test
  public void missingCategoryIsRefused() {
    // An empty category fails at once, while builder() with none fails only when build is called.
    assertThrows(IllegalArgumentException.class, () -> OBCIpcClientConfigBuilder.builder(""));
    assertThrows(IllegalArgumentException.class,
        () -> OBCIpcClientConfigBuilder.builder().serverPort(1).build());
  }

  @Test
  public void withOdsCategoryBindsOneSharedClientWithDefaults() {
    Injector injector =
        Guice.createInjector(ConfigBindingOBCIpcClientModule.withOdsCategory("c"));
    try (OBCClient client = injector.getInstance(OBCClient.class)) {
      assertTrue(client instanceof OBCIpcClient);
      // Getting the same instance twice shows the client is bound as a singleton.
      assertSame(client, injector.getInstance(OBCClient.class));
      assertEquals("c 1500 250 4026", describe(injector.getInstance(OBCIpcClientConfig.class)));
    }
  }

  @Test
  public void clientModuleUsesTheConfigThatTheCallerBinds() {
    OBCIpcClientConfig config = OBCIpcClientConfigBuilder.builder("c").build();
    Injector injector = Guice.createInjector(new OBCIpcClientModule(),
        binder -> binder.bind(OBCIpcClientConfig.class).toInstance(config));
    try (OBCClient client = injector.getInstance(OBCClient.class)) {
      assertTrue(client instanceof OBCIpcClient);
      assertSame(client, injector.getInstance(OBCClient.class));
    }
  }
}

/*
 * Builds a client config from the category and port arguments, gets the OBCClient that Guice wires
 * from it, and bumps one counter per remaining argument, then closes the client when the loop and
 * the pause end.
 */
package com.facebook.ods.example;

import com.facebook.ods.ConfigBindingOBCIpcClientModule;
import com.facebook.ods.OBCClient;
import com.facebook.ods.OBCIpcClientConfig;
import com.facebook.ods.OBCIpcClientConfigBuilder;
import com.facebook.swift.maestro.OdsAggregationType;
import com.google.inject.Guice;

/**
 * Bumps the counters named on the command line, as a caller of the library does.
 *
 * <p>Arguments: {@code category port entity:key:value[:aggType]...}, where aggType is the end of
 * an {@link OdsAggregationType} name, such as SUM or MAX (default SUM).
 */
public class OBCClientExample {
  public static void main(String[] args) throws InterruptedException {
    OBCIpcClientConfig config = OBCIpcClientConfigBuilder.builder(args[0])
        .serverPort(Integer.parseInt(args[1]))
        .build();
    try (OBCClient client = Guice.createInjector(
        ConfigBindingOBCIpcClientModule.withClientConfig(config)).getInstance(OBCClient.class)) {
      for (int i = 2; i < args.length; i++) {
        // The -1 limit keeps trailing empty fields; a fourth field such as MAX becomes
        // ODS_AGGREGATION_TYPE_MAX through valueOf, which throws on a name it does not know.
        String[] item = args[i].split(":", -1);
        OdsAggregationType aggType = item.length > 3
            ? OdsAggregationType.valueOf("ODS_AGGREGATION_TYPE_" + item[3])
            : OdsAggregationType.ODS_AGGREGATION_TYPE_SUM;
        client.bumpEntityKey(item[0], item[1], Double.parseDouble(item[2]), aggType);
      }
      // The dispatcher thread sends in the background: give it a second before closing.
      Thread.sleep(1000);
    }
  }
}

/*
 * Runs the client end to end: an FbagentStandIn listens on a loopback port, a Guice-built client
 * is pointed at that port, and every batch the agent receives lands in a queue. awaitDataPoints
 * drains that queue until enough datapoints have arrived, so the tests don't depend on how the
 * client splits them into batches.
 */
package com.facebook.ods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.swift.fbagent.FbagentStandIn;
import com.facebook.swift.fbagent.OBCValueList;
import com.facebook.swift.maestro.OdsAggregationType;
import com.google.inject.Guice;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Counters travel from the Guice-wired client through FBAgentSink to the stand-in agent.
 */
public class OBCIpcClientAgentTest {
  /**
   * Filled on the agent's connection threads and read by the test thread, hence a blocking queue.
   */
  private final BlockingQueue<OBCValueList> received = new LinkedBlockingQueue<>();

  private static OBCClient client(int port) {
    OBCIpcClientConfig config =
        OBCIpcClientConfigBuilder.builder("test_category").serverPort(port).build();
    return Guice.createInjector(ConfigBindingOBCIpcClientModule.withClientConfig(config))
        .getInstance(OBCClient.class);
  }

  private List<String> awaitDataPoints(int count) throws InterruptedException {
    List<String> dataPoints = new ArrayList<>();
    while (dataPoints.size() < count) {
      // Fails when five seconds pass with no batch; every batch must also carry the configured
      // category.
      OBCValueList batch = received.poll(5, TimeUnit.SECONDS);
      assertNotNull("agent received too few datapoints: " + dataPoints, batch);
      assertEquals("test_category", batch.getOdsCategory());
      dataPoints.addAll(batch.getDataPoints().stream()
          .map(OBCIpcClientTest::show).collect(Collectors.toList()));
    }
    return dataPoints;
  }

  @Test
  public void bumpsReachTheAgentWithDefaultsAndOverrides() throws Exception {
    try (FbagentStandIn agent = new FbagentStandIn(0, received::add);
        OBCClient client = client(agent.getPort())) {
      client.bumpKey("requests");
      client.bumpEntityKey("db", "latency", 40, OdsAggregationType.ODS_AGGREGATION_TYPE_MAX,
          (short) 7);
      List<String> dataPoints = awaitDataPoints(2);
      // The two bumps may arrive in either order or in separate batches, so sorting fixes the
      // comparison.
      dataPoints.sort(null);
      // bumpKey fills in the obc.backend.all entity, value 1 and SUM; the 7 passed to
      // bumpEntityKey shows up as the datapoint's category field.
      assertEquals(List.of(
          "db/latency/ODS_AGGREGATION_TYPE_MAX/40.0/1/7/null",
          "obc.backend.all/requests/ODS_AGGREGATION_TYPE_SUM/1.0/1/0/null"), dataPoints);
    }
  }

  @Test
  public void bumpsMadeWhileTheAgentIsDownArriveOnceItStarts() throws Exception {
    int port;
    // Port 0 takes a free loopback port; closing the socket leaves it unbound, so the client's
    // first sends find nothing listening.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("::1"))) {
      port = free.getLocalPort();
    }
    try (OBCClient client = client(port)) {
      client.bumpEntityKey("web", "errors", 3);
      // Gives those sends time to fail before the agent starts, so the datapoint must outlive a
      // failed send to arrive.
      Thread.sleep(700);
      try (FbagentStandIn agent = new FbagentStandIn(port, received::add)) {
        assertEquals(List.of("web/errors/ODS_AGGREGATION_TYPE_SUM/3.0/1/0/null"),
            awaitDataPoints(1));
      }
    }
  }
}

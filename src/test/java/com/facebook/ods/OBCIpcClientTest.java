/*
 * Tests OBCIpcClient and Queue without a network: each client gets a lambda sink that throws for
 * its first few calls and records later batches as strings. Bumps made before startSendLoop stay
 * queued, so the first batch shows how they merged. Other tests check the queue bound, the retries
 * of synchronous sends, and that close stops a dispatcher stuck retrying.
 */
package com.facebook.ods;

import static com.facebook.swift.maestro.OdsAggregationType.ODS_AGGREGATION_TYPE_MAX;
import static com.facebook.swift.maestro.OdsAggregationType.ODS_AGGREGATION_TYPE_MIN;
import static com.facebook.swift.maestro.OdsAggregationType.ODS_AGGREGATION_TYPE_NONE;
import static com.facebook.swift.maestro.OdsAggregationType.ODS_AGGREGATION_TYPE_STDDEV;
import static com.facebook.swift.maestro.OdsAggregationType.ODS_AGGREGATION_TYPE_SUM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.swift.fbagent.OBCValue;
import com.facebook.swift.fbagent.OBCValueList;
import com.facebook.swift.maestro.OdsAggregationType;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * OBCIpcClient and Queue with a recording Sink: merging, bounds, retries and close.
 */
public class OBCIpcClientTest {
  /**
   * Filled by the sink on whichever thread sends, and read by the test thread.
   */
  private final BlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
  /**
   * Counts every sink call, failed or not; in a test with two clients the count carries over, and
   * it is only compared after the first.
   */
  private final AtomicInteger attempts = new AtomicInteger();

  /**
   * Prints every field in a fixed order; an unset sumOfSquares shows as null.
   */
  static String show(OBCValue v) {
    return v.getEntity() + "/" + v.getKey() + "/" + v.getAggType() + "/" + v.getSum() + "/"
        + v.getCount() + "/" + v.getOdsCategory() + "/" + v.getSumOfSquares();
  }

  /** A client whose sink fails its first {@code failures} sends and records the others. */
  private OBCIpcClient client(OBCIpcClientConfigBuilder builder, int failures) {
    return new OBCIpcClient(builder.build(), (OBCValueList values) -> {
      // Calls up to the failures count throw, so a test can watch the client retry.
      if (attempts.incrementAndGet() <= failures) {
        throw new IllegalStateException("agent down");
      }
      batches.add(values.getDataPoints().stream().map(OBCIpcClientTest::show)
          .collect(Collectors.toList()));
    });
  }

  private List<String> nextBatch() throws InterruptedException {
    List<String> batch = batches.poll(5, TimeUnit.SECONDS);
    assertNotNull("no batch was sent", batch);
    return batch;
  }

  @Test
  public void pendingBumpsOfOneKeyMerge() throws Exception {
    try (OBCIpcClient client = client(OBCIpcClientConfigBuilder.builder("c"), 0)) {
      for (OdsAggregationType type : List.of(ODS_AGGREGATION_TYPE_SUM, ODS_AGGREGATION_TYPE_MAX,
          ODS_AGGREGATION_TYPE_MIN, ODS_AGGREGATION_TYPE_STDDEV, ODS_AGGREGATION_TYPE_NONE)) {
        client.bumpEntityKey("e", "k", 3, type);
        client.bumpEntityKey("e", "k", 7, type);
      }
      client.bumpEntityKey("e", "k", 1, ODS_AGGREGATION_TYPE_SUM, (short) 5);
      // Started only after every bump, so all of them sit merged in the queue and leave as one
      // batch, in the order their keys were first seen.
      client.startSendLoop();
      // SUM adds 3 and 7 to 10, MAX keeps 7 and MIN keeps 3, each with count 2; STDDEV also sums
      // to 10; NONE keeps both bumps apart; the bump with category 5 stays apart from the SUM
      // bumps of category 0.
      assertEquals(List.of(
          "e/k/ODS_AGGREGATION_TYPE_SUM/10.0/2/0/null",
          "e/k/ODS_AGGREGATION_TYPE_MAX/7.0/2/0/null",
          "e/k/ODS_AGGREGATION_TYPE_MIN/3.0/2/0/null",
          "e/k/ODS_AGGREGATION_TYPE_STDDEV/10.0/2/0/0.0",
          "e/k/ODS_AGGREGATION_TYPE_NONE/3.0/1/0/null",
          "e/k/ODS_AGGREGATION_TYPE_NONE/7.0/1/0/null",
          "e/k/ODS_AGGREGATION_TYPE_SUM/1.0/1/5/null"), nextBatch());
    }
  }

  @Test
  public void onlyStddevAddsAndEmitsSumsOfSquares() throws Exception {
    Queue queue = new Queue(10);
    for (OdsAggregationType type : List.of(ODS_AGGREGATION_TYPE_STDDEV, ODS_AGGREGATION_TYPE_MAX)) {
      for (double value : new double[] {1, 2}) {
        queue.offer(new OBCValue.Builder().setEntity("e").setKey("k").setAggType(type)
            .setSum(value).setCount(1).setSumOfSquares(value * value).build());
      }
    }
    // STDDEV adds the sums 1 + 2 = 3 and the squares 1 + 4 = 5; MAX keeps 2 and drops the squares
    // it was given, leaving null.
    assertEquals(List.of(
        "e/k/ODS_AGGREGATION_TYPE_STDDEV/3.0/2/0/5.0",
        "e/k/ODS_AGGREGATION_TYPE_MAX/2.0/2/0/null"),
        queue.getBatch(10).stream().map(OBCIpcClientTest::show).collect(Collectors.toList()));
  }

  @Test
  public void fullQueueDropsNewKeysAndBatchesHoldAtMostBatchSizeKeys() throws Exception {
    try (OBCIpcClient client =
        client(OBCIpcClientConfigBuilder.builder("c").maxQueueSize(2).batchSize(1), 0)) {
      client.bumpKey("a");
      client.bumpKey("b");
      // The queue already holds two keys, so this new one is dropped; the next bump of a still
      // merges, giving a sum of 2 and a count of 2.
      client.bumpKey("dropped");
      client.bumpKey("a");
      client.startSendLoop();
      // With batchSize 1 each batch carries one key, so a and b leave separately.
      assertEquals(List.of("obc.backend.all/a/ODS_AGGREGATION_TYPE_SUM/2.0/2/0/null"),
          nextBatch());
      assertEquals(List.of("obc.backend.all/b/ODS_AGGREGATION_TYPE_SUM/1.0/1/0/null"),
          nextBatch());
      // Nothing else is sent, so the dropped key never comes back.
      assertEquals(null, batches.poll(300, TimeUnit.MILLISECONDS));
    }
  }

  @Test
  public void syncSendRetriesUntilTheSinkAcceptsAndStopsOnInterrupt() throws Exception {
    try (OBCIpcClient client = client(OBCIpcClientConfigBuilder.builder("c"), 2)) {
      // The sink fails twice, so the call returns only after the third attempt.
      client.bumpEntityKeySync("e", "k");
      assertEquals(3, attempts.get());
      assertEquals(List.of("e/k/ODS_AGGREGATION_TYPE_SUM/1.0/1/0/null"), nextBatch());
    }
    // This sink never accepts, so the sync call can only end through an interrupt, and it must
    // leave the interrupt flag set.
    try (OBCIpcClient client = client(OBCIpcClientConfigBuilder.builder("c"), 1000)) {
      AtomicBoolean interrupted = new AtomicBoolean();
      Thread sender = new Thread(() -> {
        client.bumpEntityKeySync("e", "k");
        interrupted.set(Thread.currentThread().isInterrupted());
      });
      sender.start();
      // Lets the sender enter its retry loop first.
      Thread.sleep(200);
      sender.interrupt();
      sender.join(2000);
      assertFalse(sender.isAlive());
      assertTrue(interrupted.get());
    }
  }

  @Test
  public void closeEndsTheDispatcherWhileItRetries() throws Exception {
    // Not in try-with-resources because close is what is tested: the dispatcher is still failing
    // and retrying when close runs.
    OBCIpcClient client = client(OBCIpcClientConfigBuilder.builder("c"), 1000);
    client.startSendLoop();
    client.bumpKey("k");
    Thread.sleep(200);
    client.close();
    assertTrue(attempts.get() > 0);
    // The executor field is package-visible so this test can check it.
    assertTrue(client.executor.isTerminated());
  }

  @Test
  public void emptyEntityOrKeyIsRefused() {
    try (OBCIpcClient client = client(OBCIpcClientConfigBuilder.builder("c"), 0)) {
      assertThrows(IllegalArgumentException.class, () -> client.bumpKey(""));
      assertThrows(IllegalArgumentException.class, () -> client.bumpEntityKey("", "k"));
    }
  }
}

package com.facebook.ods;

import com.facebook.swift.fbagent.OBCValue;
import com.facebook.swift.fbagent.OBCValueList;
import com.facebook.swift.maestro.OdsAggregationType;
import com.facebook.swift.service.ThriftClientManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link OBCIpcClient} implementation of {@link OBCClient} that communicates with the local OBC agent.
 *
 */
public class OBCIpcClient extends AbstractOBCClient {
  private static final Logger LOG = LoggerFactory.getLogger(OBCIpcClient.class);
  /**
   * Milliseconds between attempts in send.
   */
  private static final int RETRY_DELAY = 500;

  private final OBCIpcClientConfig config;
  private final Sink sink;
  // Needs to be thread-safe, used from both send & dispatcher threads
  private final Queue queue;
  @VisibleForTesting
  final ExecutorService executor;

  @Inject
  public OBCIpcClient(ThriftClientManager clientManager, OBCIpcClientConfig config) {
    this(config, new FBAgentSink(clientManager, config));
    // Only the injected constructor starts dispatching. The package-private one leaves that to its
    // caller.
    startSendLoop();
  }

  @VisibleForTesting
  OBCIpcClient(OBCIpcClientConfig config, Sink sink) {
    this.config = config;
    this.sink = sink;
    this.queue = new Queue(config.getMaxQueueSize());
    // A single daemon thread sends batches one at a time, in order, and never keeps the JVM alive.
    this.executor = Executors.newSingleThreadExecutor(
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("OBC Dispatcher")
            .build());
  }

  /**
   * Enqueues an OBC counter for backend emission.
   *
   * Enqueue is best-effort: datapoints are dropped when the queue is full.
   *
   * Datapoints are aggregated when a datapoint with the same key is already enqueued.
   *
   * @param entity the entity name
   * @param key the counter name
   */
  @Override
  public void bumpEntityKey(
      String entity,
      String key,
      double value,
      OdsAggregationType aggType,
      short odsCategoryOverride
  ) {
    bumpEntityKeyHelper(entity, key, value, aggType, odsCategoryOverride, false); // false = async
  }

  // Test-only version for synchronous send.
  @VisibleForTesting
  void bumpEntityKeySync(
      String entity,
      String key,
      double value,
      OdsAggregationType aggType,
      short odsCategoryOverride) {
    bumpEntityKeyHelper(entity, key, value, aggType, odsCategoryOverride, true); // true = sync
  }

  // Test-only version without customization of value, aggType or odsCategoryOverride
  @VisibleForTesting
  void bumpEntityKeySync(String entity, String key) {
    bumpEntityKeySync(entity, key, 1, OdsAggregationType.ODS_AGGREGATION_TYPE_SUM, NO_CATEGORY_OVERRIDE);
  }

  // Test-only version that uses default entity
  @VisibleForTesting
  void bumpKeySync(
      String key,
      double value,
      OdsAggregationType aggType,
      short odsCategoryOverride) {
    bumpEntityKeySync(DEFAULT_ENTITY_NAME, key, value, aggType, odsCategoryOverride);
  }

  private void bumpEntityKeyHelper(
      String entity,
      String key,
      double value,
      OdsAggregationType aggType,
      short odsCategoryOverride,
      boolean sync) {

    // A null entity or key throws NullPointerException here instead.
    Preconditions.checkArgument(
        !(key.isEmpty() || entity.isEmpty()),
        "Empty entities or keys are not allowed. Entity: %s Key: %s",
        entity,
        key
    );

    // Each bump counts as one observation. Queue adds the counts together when it merges bumps
    // with the same key.
    OBCValue v = new OBCValue.Builder()
        .setEntity(entity)
        .setKey(key)
        .setAggType(aggType)
        .setSum(value)
        .setCount(1)
        .setOdsCategory(odsCategoryOverride)
        .build();

    if (sync) {
      // Synchronously send report, blocking caller thread and retrying until the send succeeds.
      try {
        // Blocks until the sink accepts the data, because send retries without limit.
        send(ImmutableList.of(v));
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        LOG.error("Synchronous send was interrupted {}", ex);
      }
    } else if (!queue.offer(v)) {
      LOG.error("Failed to enqueue due to full OBC queue. Dropping datapoints.");
    }
  }

  private void sendLoop() {
    // Keeps running after close until the queued keys are drained, so pending datapoints still go
    // out.
    while (queue.hasNextBatch()) {
      try {
        send(queue.getBatch(config.getBatchSize()));
      } catch (InterruptedException e) {
        // If the current thread is blocked in getBatch() or send(), it means that shutdownNow()
        // was called to finish the dispatch thread immediately.
        Thread.currentThread().interrupt();
        LOG.info("sendLoop() interrupted, message {}", e.getMessage());
        return;
      }
    }
  }

  private void send(List<OBCValue> dataPoints) throws InterruptedException {
    OBCValueList data = new OBCValueList.Builder()
      .setDataPoints(dataPoints)
      .setOdsCategory(config.getOdsCategory())
      .build();

    // Retries indefinitely every RETRY_DELAY ms, and only interruption stops it. Meanwhile the
    // dispatcher sends nothing else, so the queue fills and new keys are dropped.
    while (true) {
      try {
        sink.sendData(data);
        break;
      } catch (InterruptedException ex) {
        throw ex; // preserve interrupted status
      } catch (Exception ex) {
        LOG.error("Error during send: {} Retrying send in {} milliseconds...", ex, RETRY_DELAY);
        Thread.sleep(RETRY_DELAY);
      }
    }
  }

  @VisibleForTesting
  void startSendLoop() {
    executor.submit(this::sendLoop);
  }

  private void shutdownNow() {
    try {
      // Closes the queue first so new offers fail before the dispatcher is interrupted.
      queue.close();
      // Interrupts a dispatcher blocked in getBatch's take or in the retry sleep.
      executor.shutdownNow();
      // Give the dispatcher thread a short time to finish before giving up.
      executor.awaitTermination(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      LOG.error("Interrupted during OBC client cleanup: ", e);
    }
  }

  @Override
  public void close() {
    shutdownNow();
  }
}

/*
 * Buffers datapoints between producer threads calling offer and a consumer calling getBatch.
 * Datapoints that share entity, key, aggregation type and category are merged into one entry. The
 * map holds each key's current immutable Value and is updated by compare-and-swap, while the
 * blocking queue records keys in order of first arrival. The read-write lock lets offers and
 * hasNextBatch run together, but close must wait for in-flight insertions, so no new key is queued
 * once it returns.
 */
package com.facebook.ods;

import com.facebook.swift.fbagent.OBCValue;
import com.facebook.swift.maestro.OdsAggregationType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Queue-like structure usable by multiple threads concurrently.
 *
 * Size of queue is best-effort: it may slightly exceed the size passed in construction.
 *
 * If enqueuing an object would exceed queue size, and object with given key is not already present,
 * the enqueue will be ignored. If object with given key is present, objects will be aggregated and
 * no new element will be added.
 *
 */
class Queue {
  private final int bestEffortMaxQueueSize;
  private final ConcurrentHashMap<Key, Value> map;
  private final ReadWriteLock isClosedRwLock;
  // Synchronized using isClosedRwLock
  private volatile boolean isClosed;
  /**
   * A key is added only when its map entry is newly created, and that entry is removed only after
   * the key is taken, so a key appears here at most once.
   */
  private final LinkedBlockingQueue<Key> queue;

  Queue(int bestEffortMaxQueueSize) {
    this.bestEffortMaxQueueSize = bestEffortMaxQueueSize;
    this.map = new ConcurrentHashMap<>();
    this.isClosedRwLock = new ReentrantReadWriteLock();
    this.isClosed = false;
    this.queue = new LinkedBlockingQueue<>();
  }

  /**
   * Stays true until close() has been called and every queued key has been taken. Before close, an
   * empty queue still reports a batch, so the consumer blocks in getBatch.
   */
  public boolean hasNextBatch() {
    Lock readLock = isClosedRwLock.readLock();
    readLock.lock();
    try {
      boolean hasNoMoreData = isClosed && queue.isEmpty();
      return !hasNoMoreData;
    } finally {
      readLock.unlock();
    }
  }

  public void close() {
    Lock writeLock = isClosedRwLock.writeLock();
    writeLock.lock();
    try {
      isClosed = true;
    } finally {
      writeLock.unlock();
    }
  }

  public boolean offer(OBCValue obcValue) {
    Key key = new Key(obcValue);
    Value value = createValue(key, obcValue);
    while (true) {
      Value oldValue = map.get(key);
      if (oldValue == null) {
        Lock readLock = isClosedRwLock.readLock();
        readLock.lock();
        try {
          if (isClosed) {
            return false;
          } else if (queue.size() >= bestEffortMaxQueueSize) {
            return false;
          }
          Value existing = map.putIfAbsent(key, value);
          if (existing != null) {
            continue;  // Other thread added element, must retry
          } else {
            Preconditions.checkArgument(queue.add(key));
            return true;
          }
        } finally {
          readLock.unlock();
        }
      } else {
        // Merging into an existing entry skips the closed and size checks. The replace fails if
        // another thread changed or removed the entry after the get, and the loop then reads it
        // again.
        if (map.replace(key, oldValue, oldValue.plus(obcValue))) {
          return true;
        }
      }
    }
  }

  public List<OBCValue> getBatch(int maxElements) throws InterruptedException {
    List<Key> keys = new ArrayList<>();
    // Blocks until at least one key is available
    keys.add(queue.take());
    // With maxElements 250, this takes one key plus up to 249 more. The returned list can hold
    // more than maxElements datapoints, because a ListOfValues entry expands to all of its values.
    queue.drainTo(keys, maxElements - 1);
    List<OBCValue> dataPoints = new ArrayList<OBCValue>();
    for (Key key : keys) {
      // Every taken key still has its map entry, since entries are removed only here. A later
      // offer for the same key starts a fresh entry and queues the key again.
      dataPoints.addAll(map.remove(key).getAggregatedValues());
    }
    return dataPoints;
  }

  /**
   * Datapoints that differ in any of these four fields are queued and sent separately.
   */
  private static class Key {
    final String entity;
    final String key;
    final OdsAggregationType aggType;
    final short odsCategoryOverride;

    Key(OBCValue value) {
      this.entity = value.getEntity();
      this.key = value.getKey();
      this.aggType = value.getAggType();
      this.odsCategoryOverride = value.getOdsCategory();

      Preconditions.checkNotNull(this.entity);
      Preconditions.checkNotNull(this.key);
    }

    @Override
    public int hashCode() {
      return Objects.hash(entity, key, aggType, odsCategoryOverride);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null || obj.getClass() != getClass()) {
        return false;
      }
      Key other = (Key) obj;
      return entity.equals(other.entity)
          && key.equals(other.key)
          && aggType == other.aggType
          && odsCategoryOverride == other.odsCategoryOverride;
    }
  }

  /**
   * The listed types fold into one AggregatedValue. Any other aggregation type keeps each
   * datapoint separately in a ListOfValues.
   */
  private static Value createValue(Key key, OBCValue obcValue) {
    switch (obcValue.getAggType()) {
      case ODS_AGGREGATION_TYPE_DEFAULT:
      case ODS_AGGREGATION_TYPE_AVG:
      case ODS_AGGREGATION_TYPE_SUM:
      case ODS_AGGREGATION_TYPE_COUNT:
      case ODS_AGGREGATION_TYPE_MAX:
      case ODS_AGGREGATION_TYPE_MIN:
      case ODS_AGGREGATION_TYPE_STDDEV:
        return new AggregatedValue(key, obcValue);
      default:
        return new ListOfValues(obcValue);
    }
  }

  private interface Value {
    Value plus(OBCValue value);

    List<OBCValue> getAggregatedValues();
  }

  /**
   * Immutable linked list with the newest value at the head. plus returns a new node, so offer can
   * swap it in with replace without locking.
   */
  private static class ListOfValues implements Value {
    private final OBCValue value;
    private final ListOfValues previousNode;
    private final int size;

    private ListOfValues(OBCValue value) {
      this.value = value;
      this.previousNode = null;
      this.size = 1;
    }

    private ListOfValues(ListOfValues previousNode, OBCValue value) {
      this.value = value;
      this.previousNode = previousNode;
      this.size = previousNode.size + 1;
    }

    @Override
    public ListOfValues plus(OBCValue value) {
      return new ListOfValues(this, value);
    }

    @Override
    public List<OBCValue> getAggregatedValues() {
      ArrayList<OBCValue> batch = new ArrayList<>(size);
      ListOfValues node = this;
      while (node != null) {
        batch.add(node.value);
        node = node.previousNode;
      }
      // The walk yields newest first, so the list is reversed: offers a, b, c are collected as c,
      // b, a and returned as a, b, c.
      return Lists.reverse(batch);
    }
  }

  private static class AggregatedValue implements Value {
    private final Key key;
    private final int count;
    /**
     * Holds the running total, or for MAX and MIN the running extreme. For example, MAX offers
     * with sums 3 and 7 leave sum 7 and count 2.
     */
    private final double sum;
    private final double sumOfSquares;

    private AggregatedValue(Key key, OBCValue obcValue) {
      this.key = key;
      this.count = obcValue.getCount();
      this.sum = obcValue.getSum();
      Double sumOfSquares = obcValue.getSumOfSquares();
      this.sumOfSquares = sumOfSquares == null ? 0.0 : sumOfSquares;
    }

    private AggregatedValue(Key key, int count, double sum, double sumOfSquares) {
      this.key = key;
      this.count = count;
      this.sum = sum;
      this.sumOfSquares = sumOfSquares;
    }

    @Override
    public AggregatedValue plus(OBCValue val) {
      Preconditions.checkArgument(
          key.aggType == val.getAggType(),
          "Cannot aggregate OBC values with different aggregation types");

      int count = this.count + val.getCount();
      double sum = 0;
      switch (key.aggType) {
        case ODS_AGGREGATION_TYPE_MAX:
          sum = Math.max(this.sum, val.getSum());
          break;
        case ODS_AGGREGATION_TYPE_MIN:
          sum = Math.min(this.sum, val.getSum());
          break;
        default:
          sum = this.sum + val.getSum();
          break;
      }
      double sumOfSquares = this.sumOfSquares;
      // Accumulated only for STDDEV; a missing value adds nothing, and getAggregatedValues emits
      // the field only for that type.
      if (key.aggType == OdsAggregationType.ODS_AGGREGATION_TYPE_STDDEV) {
        if (val.getSumOfSquares() != null) {
          sumOfSquares += val.getSumOfSquares();
        }
      }

      return new AggregatedValue(key, count, sum, sumOfSquares);
    }

    @Override
    public List<OBCValue> getAggregatedValues() {
      OBCValue.Builder builder = new OBCValue.Builder()
          .setEntity(key.entity)
          .setKey(key.key)
          .setOdsCategory(key.odsCategoryOverride)
          .setAggType(key.aggType)
          .setSum(sum)
          .setCount(count);
      if (key.aggType == OdsAggregationType.ODS_AGGREGATION_TYPE_STDDEV) {
        builder.setSumOfSquares(sumOfSquares);
      }
      return Collections.singletonList(builder.build());
    }
  }
}

package com.facebook.ods;

import com.facebook.swift.maestro.OdsAggregationType;

/**
 * Interface for classes that can bump counters on the local machine.
 * <p>
 * An OBC client provides two methods: a bumpKey version with implicit entities, and bumpEntityKey version with explicit
 * entities.
 * </p>
 */
public interface OBCClient extends AutoCloseable {
  /**
   * Used as effective category when server is responsible for determining category that datapoint should be written to.
   */
  short NO_CATEGORY_OVERRIDE = 0;

  /**
   * Default entity name that should be used when bumping entity only has some datapoints that cannot be meaningfully
   * associated with any specific entity.
   */
  String DEFAULT_ENTITY_NAME = "obc.backend.all";

  /**
   * Report an observation of a given entity and key, using ODS_AGGREGATION_TYPE_SUM with a value of 1.
   *
   * @param entity the entity name
   * @param key the counter name
   */
  void bumpEntityKey(String entity, String key);

  /**
   * Report an observation of a given entity and key, using ODS_AGGREGATION_TYPE_SUM.
   *
   * @param entity the entity name
   * @param key the counter name
   * @param value the value to report
   */
  void bumpEntityKey(String entity, String key, double value);

  /**
   * Report an observation of a given entity and key.
   *
   * @param entity the entity name
   * @param key the counter name
   * @param value the value to report
   * @param aggType the type of aggregation to use
   */
  void bumpEntityKey(String entity, String key, double value, OdsAggregationType aggType);

  /**
   * Report an observation of a given entity and key.
   *
   * @param entity the entity name
   * @param key the counter name
   * @param value the value to report
   * @param aggType the type of aggregation to use
   * @param odsCategoryOverride category that datapoint should be reported to
   */
  void bumpEntityKey(
          String entity,
          String key,
          double value,
          OdsAggregationType aggType,
          short odsCategoryOverride
  );

  /**
   * Report an observation of a given key for a default entity type, using ODS_AGGREGATION_TYPE_SUM with a value of 1.
   *
   * @param key the counter name
   */
  void bumpKey(String key);

  /**
   * Report an observation of a given key, using ODS_AGGREGATION_TYPE_SUM.
   *
   * @param key the counter name
   * @param value the value to report
   */
  void bumpKey(String key, double value);

  /**
   * Report an observation of a given key.
   *
   * @param key the counter name
   * @param value the value to report
   * @param aggType the type of aggregation to use
   */
  void bumpKey(String key, double value, OdsAggregationType aggType);

  /**
   * Report an observation of a given key with category override.
   *
   * Reporting category overrides fixed category defined on on OBC agent. Special value {@link #NO_CATEGORY_OVERRIDE}
   * indicates that no override is needed and default category should be used.
   *
   * @param key the counter name
   * @param value the value to report
   * @param aggType the type of aggregation to use
   * @param odsCategoryOverride category that datapoint should be reported to
   */
  void bumpKey(String key, double value, OdsAggregationType aggType, short odsCategoryOverride);

  /**
   * {@inheritDoc}
   * <p>
   *   <br><br>Note: Unlike the typical {@code Closeable} interface, this method should never throw
   *   a {@code IOException}.
   * </p>
   */
  @Override
  void close();
}

/*
 * Implements every convenience overload of OBCClient by forwarding to the five-argument
 * bumpEntityKey, which subclasses must supply. Omitted arguments are filled in as a value of 1,
 * SUM aggregation and NO_CATEGORY_OVERRIDE, and the bumpKey forms also use DEFAULT_ENTITY_NAME as
 * the entity.
 */
package com.facebook.ods;

import com.facebook.swift.maestro.OdsAggregationType;

/**
 * Abstract implementation of bumpKey/bumpEntityKey methods of OBCClient.
 */
public abstract class AbstractOBCClient implements OBCClient {
  @Override
  public void bumpEntityKey(String entity, String key) {
    bumpEntityKey(entity, key, 1, OdsAggregationType.ODS_AGGREGATION_TYPE_SUM, NO_CATEGORY_OVERRIDE);
  }

  @Override
  public void bumpEntityKey(String entity, String key, double sum) {
    bumpEntityKey(entity, key, sum, OdsAggregationType.ODS_AGGREGATION_TYPE_SUM, NO_CATEGORY_OVERRIDE);
  }

  @Override
  public void bumpEntityKey(String entity, String key, double sum, OdsAggregationType aggType) {
    bumpEntityKey(entity, key, sum, aggType, NO_CATEGORY_OVERRIDE);
  }

  @Override
  public void bumpKey(String key) {
    bumpEntityKey(DEFAULT_ENTITY_NAME, key, 1, OdsAggregationType.ODS_AGGREGATION_TYPE_SUM, NO_CATEGORY_OVERRIDE);
  }

  @Override
  public void bumpKey(String key, double sum) {
    bumpEntityKey(DEFAULT_ENTITY_NAME, key, sum, OdsAggregationType.ODS_AGGREGATION_TYPE_SUM, NO_CATEGORY_OVERRIDE);
  }

  @Override
  public void bumpKey(String key, double sum, OdsAggregationType aggType) {
    bumpEntityKey(DEFAULT_ENTITY_NAME, key, sum, aggType, NO_CATEGORY_OVERRIDE);
  }

  @Override
  public void bumpKey(
          String key,
          double sum,
          OdsAggregationType aggType,
          short odsCategoryOverride) {
    // This is the only overload here that passes a caller-chosen category to the five-argument
    // method. Every other overload passes NO_CATEGORY_OVERRIDE (0).
    bumpEntityKey(DEFAULT_ENTITY_NAME, key, sum, aggType, odsCategoryOverride);
  }
}

// Stand-in for the agent's generated Thrift type, with only the members this library uses.
package com.facebook.swift.maestro;

/**
 * How the agent aggregates the datapoints of one key.
 */
public enum OdsAggregationType {
  ODS_AGGREGATION_TYPE_DEFAULT,
  ODS_AGGREGATION_TYPE_AVG,
  ODS_AGGREGATION_TYPE_SUM,
  ODS_AGGREGATION_TYPE_COUNT,
  ODS_AGGREGATION_TYPE_MAX,
  ODS_AGGREGATION_TYPE_MIN,
  ODS_AGGREGATION_TYPE_STDDEV,
  ODS_AGGREGATION_TYPE_NONE
}

// Stand-in for the agent's generated Thrift type, with only the members this library uses.
package com.facebook.swift.fbagent;

import com.facebook.swift.maestro.OdsAggregationType;

import java.io.Serializable;

/**
 * One immutable datapoint sent to the agent.
 */
public final class OBCValue implements Serializable {
  private final String entity;
  private final String key;
  private final OdsAggregationType aggType;
  private final double sum;
  private final int count;
  private final short odsCategory;
  private final Double sumOfSquares;

  private OBCValue(Builder builder) {
    this.entity = builder.entity;
    this.key = builder.key;
    this.aggType = builder.aggType;
    this.sum = builder.sum;
    this.count = builder.count;
    this.odsCategory = builder.odsCategory;
    this.sumOfSquares = builder.sumOfSquares;
  }

  public String getEntity() {
    return entity;
  }

  public String getKey() {
    return key;
  }

  public OdsAggregationType getAggType() {
    return aggType;
  }

  public double getSum() {
    return sum;
  }

  public int getCount() {
    return count;
  }

  public short getOdsCategory() {
    return odsCategory;
  }

  public Double getSumOfSquares() {
    return sumOfSquares;
  }

  /**
   * Builds an {@link OBCValue}.
   */
  public static class Builder {
    private String entity;
    private String key;
    private OdsAggregationType aggType;
    private double sum;
    private int count;
    private short odsCategory;
    private Double sumOfSquares;

    public Builder setEntity(String entity) {
      this.entity = entity;
      return this;
    }

    public Builder setKey(String key) {
      this.key = key;
      return this;
    }

    public Builder setAggType(OdsAggregationType aggType) {
      this.aggType = aggType;
      return this;
    }

    public Builder setSum(double sum) {
      this.sum = sum;
      return this;
    }

    public Builder setCount(int count) {
      this.count = count;
      return this;
    }

    public Builder setOdsCategory(short odsCategory) {
      this.odsCategory = odsCategory;
      return this;
    }

    public Builder setSumOfSquares(Double sumOfSquares) {
      this.sumOfSquares = sumOfSquares;
      return this;
    }

    public OBCValue build() {
      return new OBCValue(this);
    }
  }
}

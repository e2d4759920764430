// Stand-in for the agent's generated Thrift type, with only the members this library uses.
package com.facebook.swift.fbagent;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * One immutable batch of datapoints, with the ODS category they are reported under.
 */
public final class OBCValueList implements Serializable {
  private final List<OBCValue> dataPoints;
  private final String odsCategory;

  private OBCValueList(Builder builder) {
    this.dataPoints = ImmutableList.copyOf(builder.dataPoints);
    this.odsCategory = builder.odsCategory;
  }

  public List<OBCValue> getDataPoints() {
    return dataPoints;
  }

  public String getOdsCategory() {
    return odsCategory;
  }

  /**
   * Builds an {@link OBCValueList}.
   */
  public static class Builder {
    private List<OBCValue> dataPoints = ImmutableList.of();
    private String odsCategory;

    public Builder setDataPoints(List<OBCValue> dataPoints) {
      this.dataPoints = dataPoints;
      return this;
    }

    public Builder setOdsCategory(String odsCategory) {
      this.odsCategory = odsCategory;
      return this;
    }

    public OBCValueList build() {
      return new OBCValueList(this);
    }
  }
}

// Stand-in for the agent's generated Thrift service interface, with only the method this
// library calls.
package com.facebook.swift.fbagent;

/**
 * The local agent's service.
 */
public interface Fbagent {
  /**
   * Publishes one batch of datapoints.
   */
  void publishOBCData(OBCValueList values);
}

// Stand-in for the client manager of the maker's Thrift client stack, which can't be used here.
// It holds nothing: each ThriftClient opens its own plain TCP connection.
package com.facebook.swift.service;

/**
 * Shared by the Thrift clients of one program; Guice creates it through the public constructor.
 */
public class ThriftClientManager {
  /**
   * Empty here; Swift's manager sets up the threads its connections run on.
   */
  public ThriftClientManager() {
  }
}

// Stand-in for the connector of the maker's Thrift client stack, which can't be used here.
package com.facebook.nifty.header.client;

import com.google.common.net.HostAndPort;

/**
 * The address that a ThriftClient connects to.
 */
public class HeaderClientConnector {
  private final HostAndPort address;

  public HeaderClientConnector(HostAndPort address) {
    this.address = address;
  }

  public HostAndPort getAddress() {
    return address;
  }
}

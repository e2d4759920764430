package com.facebook.ods;

import com.facebook.nifty.header.client.HeaderClientConnector;
import com.facebook.swift.fbagent.Fbagent;
import com.facebook.swift.fbagent.OBCValueList;
import com.facebook.swift.service.ThriftClient;
import com.facebook.swift.service.ThriftClientManager;
import com.google.common.base.Throwables;
import com.google.common.net.HostAndPort;

import java.util.concurrent.ExecutionException;

/**
 * {@link Sink} that sends data over Thrift to FB agent service.
 *
 */
class FBAgentSink implements Sink {
  private final ThriftClientManager clientManager;
  private final OBCIpcClientConfig config;
  /**
   * Each calling thread has its own Thrift client, opened lazily on that thread's first send.
   */
  private final ThreadLocal<Fbagent> client = new ThreadLocal<Fbagent>();

  FBAgentSink(ThriftClientManager clientManager, OBCIpcClientConfig config) {
    this.clientManager = clientManager;
    this.config = config;
  }

  @Override
  public void sendData(OBCValueList values) throws InterruptedException {
    try {
      getClient().publishOBCData(values);
    } catch (InterruptedException ex) {
      throw ex; // preserve interrupted status
    } catch (Exception ex) {
      // Drops this thread's client after any other failure, so the next send opens a new
      // connection instead of reusing the failed one.
      client.remove();
      throw Throwables.propagate(ex);
    }
  }

  private Fbagent getClient() throws InterruptedException {
    Fbagent client = this.client.get();
    if (client == null) {
      client = buildClient();
      this.client.set(client);
    }

    return client;
  }

  private Fbagent buildClient() throws InterruptedException {
    // Always the IPv6 loopback address, on the configured port.
    HostAndPort address = HostAndPort.fromParts("::1", config.getServerPort());
    try {
      return new ThriftClient<>(clientManager, Fbagent.class)
          .open(new HeaderClientConnector(address)).get();
    } catch (ExecutionException e) {
      // Connection failures become unchecked, and OBCIpcClient.send retries them.
      throw new OBCRuntimeException(e);
    }
  }
}

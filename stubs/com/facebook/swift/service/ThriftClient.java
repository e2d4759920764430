// Stand-in for the Thrift client of the maker's Thrift client stack, which can't be used here.
// The wire is plain Java serialization over one TCP connection: each call sends the method's name,
// parameter types and arguments, and waits for the peer's reply, the method's result.
package com.facebook.swift.service;

import com.facebook.nifty.header.client.HeaderClientConnector;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens clients of the service interface {@code T}.
 */
public class ThriftClient<T> {
  private final Class<T> clientType;

  public ThriftClient(ThriftClientManager clientManager, Class<T> clientType) {
    // The manager is ignored here, unlike Swift's ThriftClient, which opens its connections
    // through it.
    this.clientType = clientType;
  }

  /**
   * Connects to the connector's address. The future has failed when nothing listens there.
   */
  public ListenableFuture<T> open(HeaderClientConnector connector) {
    HostAndPort address = connector.getAddress();
    Socket socket = new Socket();
    ObjectOutputStream out;
    ObjectInputStream in;
    try {
      // Connects on the calling thread and returns an already-completed future, where Swift's
      // client connects asynchronously.
      socket.connect(new InetSocketAddress(address.getHost(), address.getPort()));
      out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      in = new ObjectInputStream(socket.getInputStream());
    } catch (IOException e) {
      closeQuietly(socket);
      return Futures.immediateFailedFuture(e);
    }
    Object client = Proxy.newProxyInstance(
        clientType.getClassLoader(),
        new Class<?>[] {clientType},
        (proxy, method, args) -> {
          synchronized (socket) {
            try {
              out.writeObject(method.getName());
              out.writeObject(method.getParameterTypes());
              out.writeObject(args);
              out.flush();
              out.reset();
              return in.readObject();
            } catch (IOException e) {
              closeQuietly(socket);
              throw new UncheckedIOException(e);
            }
          }
        });
    return Futures.immediateFuture(clientType.cast(client));
  }

  private static void closeQuietly(Socket socket) {
    try {
      socket.close();
    } catch (IOException ignored) {
      // Nothing more to release.
    }
  }
}

// Stand-in for the local agent, the server that the library sends its counters to, which isn't
// here. It speaks the wire of the ThriftClient stand-in and hands each call to an Fbagent: the
// program's prints every datapoint, a test's can record them.
package com.facebook.swift.fbagent;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on [::1] and serves {@link Fbagent} calls, one thread per connection.
 */
public class FbagentStandIn implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(FbagentStandIn.class);

  private final ServerSocket serverSocket;
  private final Fbagent handler;
  private final Thread acceptor;

  /**
   * Starts listening on [::1] at the given port (0 takes a free one).
   */
  public FbagentStandIn(int port, Fbagent handler) throws IOException {
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("::1"));
    this.handler = handler;
    this.acceptor = new Thread(this::acceptLoop, "Fbagent acceptor");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
  }

  private void acceptLoop() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        Thread connection = new Thread(() -> serve(socket), "Fbagent connection");
        connection.setDaemon(true);
        connection.start();
      } catch (IOException e) {
        if (!serverSocket.isClosed()) {
          LOG.error("Accept failed", e);
        }
      }
    }
  }

  private void serve(Socket socket) {
    try (socket; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
      out.flush();
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
      while (true) {
        String methodName = (String) in.readObject();
        Class<?>[] parameterTypes = (Class<?>[]) in.readObject();
        Object[] args = (Object[]) in.readObject();
        Object result = Fbagent.class.getMethod(methodName, parameterTypes).invoke(handler, args);
        out.writeObject(result);
        out.flush();
        out.reset();
      }
    } catch (EOFException | SocketException e) {
      // The client closed the connection, or its program ended.
    } catch (IOException | ReflectiveOperationException e) {
      // A failed call closes the connection unanswered, so the client's call throws.
      LOG.error("Call failed", e instanceof InvocationTargetException ? e.getCause() : e);
    }
  }

  /**
   * Runs the stand-in agent on the port given as the first argument (default 4026), printing one
   * line per datapoint received.
   */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 4026;
    FbagentStandIn agent = new FbagentStandIn(port, values -> {
      for (OBCValue v : values.getDataPoints()) {
        System.out.println("category=" + values.getOdsCategory()
            + " entity=" + v.getEntity()
            + " key=" + v.getKey()
            + " aggType=" + v.getAggType()
            + " sum=" + v.getSum()
            + " count=" + v.getCount()
            + " categoryOverride=" + v.getOdsCategory()
            + (v.getSumOfSquares() == null ? "" : " sumOfSquares=" + v.getSumOfSquares()));
      }
    });
    System.out.println("Stand-in agent listening on [::1]:" + agent.getPort());
    agent.acceptor.join();
  }
}

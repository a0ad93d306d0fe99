package cyroza.pong.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * One end of a socket over which Message objects are exchanged. A listener thread hands every
 * message read to handleMessage.
 */
public abstract class AbstractConnection implements MessageHandler {

  private Socket socket;

  private ObjectOutputStream out;

  private Thread listener;


  /**
   * Keeps the socket and opens its output stream. A null socket throws NullPointerException.
   */
  public void setSocket(Socket s) throws IOException {
    this.socket = s;
    this.out = new ObjectOutputStream(s.getOutputStream());
    // The header is sent at once, so the other side can open its input stream.
    this.out.flush();
  }


  /**
   * Starts the thread that reads messages. The input stream is opened there, so a peer that sends
   * nothing holds up only this thread. When the stream ends or fails while the socket is still
   * open, the connection is disconnected.
   */
  public void initListenerThread() {
    final Socket s = this.socket;
    listener = new Thread() {
      @Override
      public void run() {
        try {
          ObjectInputStream in = new ObjectInputStream(s.getInputStream());
          while (!s.isClosed())
            handleMessage((Message) in.readObject());
        } catch (Exception e) {
          if (!s.isClosed())
            disconnect();
        }
      }
    };
    listener.start();
  }


  public void setListenerThreadName(String name) {
    listener.setName(name);
  }


  /**
   * Writes one message. The stream is reset after each write, so an object sent again goes with
   * its current state. The stream, not this connection, is locked. A failed write is dropped: the
   * listener notices a closed connection.
   */
  public void sendMessage(Message msg) {
    try {
      synchronized (out) {
        out.writeObject(msg);
        out.reset();
        out.flush();
      }
    } catch (IOException e) {
      // dropped
    }
  }


  /**
   * Closes the socket, which ends the listener. It can be called more than once.
   */
  public void disconnect() {
    this.closeSocket();
  }


  /**
   * Drops whatever setSocket and initListenerThread made; safe when they made nothing.
   */
  public void reset() {
    this.closeSocket();
    socket = null;
    out = null;
    listener = null;
  }


  private void closeSocket() {
    try {
      if (socket != null)
        socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

}

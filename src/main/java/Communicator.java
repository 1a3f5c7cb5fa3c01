/*
 * Runs a background connection thread that callers drive by changing its state. connect() stores
 * the address and moves to connecting, send() queues text lines, and disconnect() and shutdown()
 * move to shutdown; each then calls wakeUp() so run() reacts. run() opens the socket, starts a
 * ReceiveThread for input and opens the output stream, reporting each outcome to the listener.
 * Once connected, it writes the queued lines in order. The queue, the wait/notify calls and the
 * write loop all use this object's monitor.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class Communicator extends Thread {
  /**
   * Holds one of the STATE_ values. It is volatile because callers on other threads set it while
   * run() reads it without locking.
   */
  public volatile int state = 0;

  public static int STATE_IDLE = 0;

  public static int STATE_CONNECTING = 1;

  public static int STATE_CONNECTED = 2;

  public static int STATE_SHUTDOWN = 3;

  /**
   * 连接的socket
   */
  public SocketConnection socket = null;

  /**
   * 希望发送的QQ命令
   */
  public Vector pendingMessages;

  /**
   * 服务器地址
   */
  public String url = null;

  /**
   * 使用到的监听器
   */
  public RecordHandler listener = null;


  public ReceiveThread reader = null;

  /**
   * 输出流
   */
  public OutputStream outputStream = null;

  /**
   * Set only by shutdown(). It decides whether the shutdown branch ends run() or falls back to
   * idle, so a later connect() can reuse the same thread.
   */
  private volatile boolean shutdownRequested = false;



  public Communicator() {
    pendingMessages = new Vector();
    state = STATE_IDLE;

  }

  /**
   * 设置listener
   */
  public void setListener(RecordHandler handler) {
    synchronized (KQQMIDlet.instance) {
      listener = handler;
    }
  }

  /**
   * 将一个想发送的QQ命令加入到待发送的命令池里面，并唤醒自己
   */
  public boolean send(String record) {
    synchronized (this) {
      // Lines are queued under this object's lock, the same lock run() holds while writing, so a
      // send() made during a write waits until the current batch is done.
      pendingMessages.addElement(record);
    }
    wakeUp();
    return true;
  }

  /**
   * 初始化url并更改状态为CONNECTING，然后唤醒自己
   */
  public boolean connect(String url) {
    this.url = url;
    // 改变状态，再唤醒自己
    state = STATE_CONNECTING;
    wakeUp();
    return true;
  }

  /**
   * 更改状态为SHUTDOWNING,通知listener,然后唤醒自己
   */
  public void disconnect() {
    state = STATE_SHUTDOWN;
    // listener must be set before this is called. The callback runs on the caller's thread, before
    // run() has closed anything.
    listener.onDisconnect(this);
    wakeUp();
  }

  /**
   * 进入主循环体，在特定的状态时调用相应方法
   */
  public void run() {
    while (true) {
      // 关闭:IDLE
      if (state == STATE_SHUTDOWN) {
        QqRecordTools.log("COMM_STATE_SHUTDOWNING");
        try {
          QqRecordTools.log("Socket closed");
          // The stream, reader and socket are released only when a socket was opened. A close
          // failure skips the remaining steps, but the state still returns to idle.
          if (socket != null) {
            if (outputStream != null) {
              outputStream.close();
            }
            outputStream = null;
            if (reader != null) {
              reader.halt();
              reader = null;
            }
            socket.close();
            socket = null;
          }
        } catch (IOException e) {
          // ignore it;
        }
        state = STATE_IDLE;
        if (shutdownRequested) {
          break;
        }
        continue;
      }
      // 连接:IDLE->CONNECTING
      if (state == STATE_CONNECTING) {
        try {
          QqRecordTools.log("COMM_STATE_CONNECTING");
          QqRecordTools.log(url);
          socket = (SocketConnection) Connector.open(url);
          socket.setSocketOption(SocketConnection.DELAY, 0);
        } catch (SecurityException se) {
          // Security and bad-address failures report onRefused, while I/O failures report
          // onConnect(false). Each drops back to idle without retrying.
          state = STATE_IDLE;
          QqRecordTools.log("SecurityException:");
          listener.onRefused(this);
          continue;
        } catch (IllegalArgumentException ie) {
          QqRecordTools.log("IllegalArgumentException");
          state = STATE_IDLE;
          listener.onRefused(this);
          continue;
        } catch (IOException e) {
          QqRecordTools.log("CONNECTING_IOException");
          state = STATE_IDLE;
          listener.onConnect(this, false);
          continue;
        }
        // ReceiveThread 是一个独立的线程，用于读取输入流
        QqRecordTools.log("CONNECTING:star read thread");
        reader = new ReceiveThread(this);
        // A reader that fails to start is reported as a failed connect.
        if (!reader.connect()) {
          state = STATE_IDLE;
          listener.onConnect(this, false);
          continue;
        }
        try {
          QqRecordTools.log("CONNECTING:open output Stream");
          outputStream = socket.openOutputStream();
        } catch (Exception e) {
          try {
            socket.close();
            if (reader != null) {
              reader.stopped = true;
              reader = null;
            }
            if (outputStream != null) {
              outputStream.close();
              outputStream = null;
            }
          } catch (Exception ignored) {
          }
          state = STATE_IDLE;
          listener.onConnect(this, false);

          continue;
        }

        state = STATE_CONNECTED;// Main-> CONNECTED
        listener.onConnect(this, true);
        // Notifies on the reader's own monitor, after the listener has heard of the connection, to
        // wake the reader if it is waiting there.
        synchronized (reader) {
          reader.notify();
        }
        QqRecordTools.log("CONNECTING_mmmmmmmmmm");
        continue;
      }
      // "main thread: connected state"
      if (state == STATE_CONNECTED) {
        synchronized (this) {
          // 是否有要发送的消息
          while (pendingMessages.size() == 0) {
            try {
              QqRecordTools.log("wait");
              wait();
              QqRecordTools.log("after wait");
              if (state == STATE_CONNECTED) {
                continue;
              }
            } catch (InterruptedException e) {
              continue;
            }
            break;
          }
          try {
            // 按顺序发送消息，直到全部发送出去
            while (pendingMessages.size() > 0) {
              String msg = (String) pendingMessages.elementAt(0);
              byte[] msgBytes = QqRecordTools.toUtf8(msg);
              QqRecordTools.log("send:" + msg);
              outputStream.write(msgBytes);
              outputStream.write("\r\n".getBytes());
              outputStream.flush();
              QqRecordTools.log("after send");
              pendingMessages.removeElementAt(0);
            }
          } catch (IOException e) {
            QqRecordTools.log("Communicator IOException: " + e.getMessage());
            // A write failure moves to shutdown, which closes the socket on the next pass; unsent
            // lines stay queued.
            disconnect();
          }
        }
      }
    }
  }

  public void wakeUp() {
    synchronized (this) {
      notify();
      QqRecordTools.log("wake up");
    }
  }

  public void shutdown() {
    // The flag is set before disconnect() so the shutdown branch sees it and leaves run(), ending
    // the thread.
    shutdownRequested = true;
    disconnect();
  }

}

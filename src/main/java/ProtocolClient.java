import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ProtocolClient implements Runnable, RecordHandler {
   private volatile boolean stopped = false;
   /**
    * Parallel queues: element i of pendingRequests is answered to the listener at element i of
    * pendingListeners. Both are changed only under this object's lock.
    */
   private Vector pendingRequests = new Vector();
   private Vector pendingListeners = new Vector();
   public String uin;
   /**
    * Next SEQ value. It starts at a time-derived value in 0..255 and is reset to 1 by enqueue at
    * 65535.
    */
   private int sequence;
   /**
    * Ticks still reserved for deferred sends: each request adds 12, and drainDeferred takes one
    * per tick.
    */
   private int queueBudget = 0;
   /**
    * Flat list that alternates a request string and its listener.
    */
   private Vector deferredRequests = new Vector();
   private boolean loggingOut = false;
   private int heartbeatCount = 0;
   /**
    * Ticks since the last delivered reply. When it goes past 600 the client logs out.
    */
   private int idleCounter = 0;
   public Thread worker = null;
   /**
    * Set by setSessionKeys and sent as SID and XP in every request made after login.
    */
   private String sessionId;
   private String sessionKey;
   /**
    * Flipped on a failed first HTTP attempt, so the retry opens the connection the other way,
    * direct or through the proxy.
    */
   public static boolean useAltHost = false;
   /**
    * For socket URLs the worker sends nothing until this is true.
    */
   private boolean active = false;
   // host:port of the WAP gateway proxy, replaced by the JAD attribute QQ-Proxy
   private static String proxyHost = "10.0.0.172:80";
   private Communicator comm = null;
   /**
    * Socket requests already sent and awaiting a reply, held as ItemEntry with their SEQ.
    */
   private Vector waiting = new Vector();
   // The reply is decoded with readUTF, whose length prefix is two bytes
   private static final int MAX_REPLY_LENGTH = 65535;

   public ProtocolClient() {
      this.sequence = initialSequence();
      String proxy = KQQMIDlet.instance.getAppProperty("QQ-Proxy");
      if (proxy != null) proxyHost = proxy;
      // The worker starts at once and blocks in run until requests arrive.
      this.worker = new Thread(this);
      this.worker.setPriority(Thread.MAX_PRIORITY);
      this.worker.start();
   }

   public final void activate() {
      this.deactivate();
      Communicator connection = null;
      if (!KQQMIDlet.socketUrl.startsWith("http://")) {
         connection = new Communicator();
         connection.setListener(this);
      }

      synchronized(this) {
         this.comm = connection;
         this.active = true;
         // Wakes the worker in case requests were queued while the client was inactive.
         this.notify();
      }

      // comm is current before connect(): a refused connect calls back at once
      if (connection != null) {
         connection.start();
         connection.connect(KQQMIDlet.socketUrl);
      }
   }

   public final void deactivate() {
      this.active = false;
      // Deferred requests and socket requests awaiting replies are discarded without calling their
      // listeners. shutdown runs outside the lock.
      this.deferredRequests.removeAllElements();
      Communicator connection;
      synchronized(this) {
         connection = this.comm;
         this.comm = null;
         this.waiting.removeAllElements();
      }

      if (connection != null) {
         connection.shutdown();
      }
   }

   /**
    * Each call advances the deferred queue by one tick. After 600 calls with no delivered reply,
    * logout(true) is triggered.
    */
   public final void tick() {
      if (this.active) {
         ++this.heartbeatCount;
         this.drainDeferred();
         ++this.idleCounter;
         if (this.idleCounter > 600) {
            this.idleCounter = 0;
            KQQMIDlet.instance.logout(true);
         }

      }
   }

   // Spaces requests out: each one sent reserves 12 ticks before the next deferred one goes
   private void enqueueDeferred(String request, ResponseListener handler) {
      // Example: two calls arrive in one tick. The first is sent at once and sets the budget to
      // 12; the second is stored and raises it to 24. drainDeferred sends the second when the
      // budget falls back to 12, 12 ticks later.
      synchronized(this.deferredRequests) {
         if (this.queueBudget != 0) {
            this.deferredRequests.addElement(request);
            this.deferredRequests.addElement(handler);
            this.queueBudget += 12;
         } else {
            this.enqueue(request, handler);
            this.queueBudget += 12;
         }

      }
   }

   private void drainDeferred() {
      synchronized(this.deferredRequests) {
         if (this.queueBudget != 0) {
            --this.queueBudget;
            // A stored request goes out only when the budget reaches a multiple of 12. At 0 with
            // an empty queue nothing is sent and the budget stays 0, so the next call is sent
            // immediately.
            if (this.queueBudget % 12 == 0) {
               if (this.deferredRequests.size() == 0) {
                  return;
               }

               this.enqueue((String)this.deferredRequests.elementAt(0), (ResponseListener)this.deferredRequests.elementAt(1));
               // Removing index 1 before index 0 keeps the listener's index valid.
               this.deferredRequests.removeElementAt(1);
               this.deferredRequests.removeElementAt(0);
            }
         }

      }
   }

   private static int initialSequence() {
      Date now = new Date();
      // The millisecond time is cut to int and shifted unsigned, so the value is non-negative, and
      // the start lands in 0..255.
      return ((int)now.getTime() >>> 1) % 256;
   }

   public final void login(String uin, String password, ResponseListener handler) {
      this.uin = uin;
      // Only the HashUtil hash of the password is sent. CKE carries the session key kept by
      // StorageUtil.
      String passwordHash = HashUtil.hash(password);
      this.enqueue("VER=1.3&CMD=Login&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&PS=" + passwordHash + "&M5=1" + "&LG=" + KQQMIDlet.strings.localeIndex + "&LC=CLIENT_LICENSE_CODE" + "&CKE=" + StorageUtil.getSessionKey(), handler);
   }

   public final void fetchMessages(ResponseListener handler) {
      // Skips the poll if a listener with the same toString() is already queued, so repeated polls
      // do not pile up.
      for(int index = 0; index < this.pendingListeners.size(); ++index) {
         if (this.pendingListeners.elementAt(index).toString().equals(handler.toString())) {
            return;
         }
      }

      this.enqueue("VER=1.3&CMD=GetMsgEx&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey, handler);
   }

   public final void sendMessage(String target, String message, ResponseListener handler) {
      this.enqueue("VER=1.3&CMD=CLTMSG&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&UN=" + target + "&MG=" + message, handler);
   }

   public final void listContacts(ResponseListener handler) {
      this.enqueue("VER=1.3&CMD=List&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&TN=160&UN=0", handler);
   }

   public final void queryStat(ResponseListener handler) {
      // Query_Stat, GetInfo, AddToList, Ack_AddToList and DelFromList go through the deferred
      // queue; the other commands are queued at once.
      this.enqueueDeferred("VER=1.3&CMD=Query_Stat&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&TN=50&UN=0", handler);
   }

   public final void getInfo(String target, ResponseListener handler) {
      this.enqueueDeferred("VER=1.3&CMD=GetInfo&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&LV=2&UN=" + target, handler);
   }

   public final void addToList(String target, ResponseListener handler) {
      this.enqueueDeferred("VER=1.3&CMD=AddToList&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&UN=" + target, handler);
   }

   public final void ackAddToList(String target, String code, String reason, ResponseListener handler) {
      this.enqueueDeferred("VER=1.3&CMD=Ack_AddToList&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&UN=" + target + "&CD=" + code + "&RS=" + reason, handler);
   }

   public final void delFromList(String target, ResponseListener handler) {
      this.enqueueDeferred("VER=1.3&CMD=DelFromList&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&UN=" + target, handler);
   }

   public final void fetchProfile(String age, String sex, String province, ResponseListener handler) {
      this.enqueue("VER=1.3&CMD=Finger&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&AG=" + age + "&SX=" + sex + "&PV=" + province, handler);
   }

   public final void changeStatus(String status, ResponseListener handler) {
      this.enqueue("VER=1.3&CMD=Change_Stat&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&ST=" + status, handler);
   }

   public final void logout(ResponseListener handler) {
      // If requests are still queued, the app exits without sending Logout. Otherwise loggingOut
      // makes an HTTP send exit the app right after the Logout is posted.
      if (this.pendingRequests.size() > 0) {
         KQQMIDlet.instance.exitApp();
      } else {
         this.loggingOut = true;
         KQQMIDlet.heartbeat.cancel();
         this.enqueue("VER=1.3&CMD=Logout&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey, handler);
      }
   }

   private synchronized void enqueue(String request, ResponseListener handler) {
      // Callers increment SEQ before enqueue runs. Once it reaches 65535 it is set back to 1 for
      // the next request.
      if (this.sequence == 65535) {
         this.sequence = 1;
      }

      this.pendingRequests.addElement(request);
      this.pendingListeners.addElement(handler);
      this.wakeWorker();
   }

   private void wakeWorker() {
      // notify needs this object's monitor, which enqueue holds because it is synchronized.
      this.notify();
   }

   public final void run() {
      while(!this.stopped) {
         String request;
         ResponseListener handler;
         Communicator connection;
         synchronized(this) {
            while(this.pendingRequests.size() == 0 || !this.active && !KQQMIDlet.socketUrl.startsWith("http://")) {
               try {
                  this.wait();
               } catch (InterruptedException e) {
               }

               if (this.stopped) {
                  return;
               }
            }

            // The head is only read here and is removed after sending, so during the send
            // fetchMessages still sees it as pending.
            request = (String)this.pendingRequests.elementAt(0);
            handler = (ResponseListener)this.pendingListeners.elementAt(0);
            connection = this.comm;
            if (connection != null) {
               // Registered before the send, so a reply arriving on the receive side can find the
               // entry by SEQ.
               this.waiting.addElement(new ItemEntry(Integer.parseInt(StorageUtil.getQueryParam("SEQ", request)), request, handler));
            }
         }

         // Network I/O runs outside the lock, so enqueue callers are not blocked. A socket URL
         // with no connection fails the request at once.
         if (connection != null)
            connection.send(request);
         else if (!KQQMIDlet.socketUrl.startsWith("http://"))
            handler.handleHttpError(request, "not connected");
         else
         this.sendRequest(request, handler, false);
         synchronized(this) {
            this.pendingRequests.removeElementAt(0);
            this.pendingListeners.removeElementAt(0);
         }
      }

   }

   // Through the WAP gateway proxy the real host goes in the X-Online-Host header
   private static HttpConnection openConnection(String url, boolean viaProxy) throws Throwable {
      if (viaProxy) {
         int hostStart = "http://".length();
         int pathStart;
         String host;
         String path;
         if ((pathStart = url.indexOf('/', hostStart)) < 0) {
            host = url.substring(hostStart);
            path = "";
         } else {
            host = url.substring(hostStart, pathStart);
            path = url.substring(pathStart);
         }

         HttpConnection connection = (HttpConnection)Connector.open("http://" + proxyHost + path);
         connection.setRequestProperty("X-Online-Host", host);
         return connection;
      } else {
         return (HttpConnection)Connector.open(url);
      }
   }

   /**
    * Posts the request and reads the whole reply into a string. It then hands the reply to deliver
    * or reports a network error, and returns whether it succeeded.
    */
   private boolean sendRequest(String request, ResponseListener handler, boolean bypassWml) {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      String reply = null;
      boolean failed = false;
      boolean wmlPage = false;

      try {
         // On the first failure it flips useAltHost, closes what was opened and retries after 100
         // ms. A second failure is rethrown to the outer catch.
         for(int attempt = 0; attempt < 2; ++attempt) {
            try {
               connection = openConnection(KQQMIDlet.socketUrl, useAltHost);
               connection.setRequestMethod("POST");
               connection.setRequestProperty("Connection", "close");
               byte[] payload = StorageUtil.toUtf8Bytes(request);
               connection.setRequestProperty("Content-Length", payload.length + "");
               output = connection.openDataOutputStream();
               output.write(payload);
               output.flush();
               // getResponseCode makes the request go out; its value is not checked.
               connection.getResponseCode();
               break;
            } catch (Throwable e) {
               if (attempt != 0) {
                  throw e;
               }

               useAltHost = !useAltHost;

               try {
                  if (output != null) {
                     output.close();
                  }

                  connection.close();
                  Thread.sleep(100L);
               } catch (Throwable ignored) {
               }
            }
         }

         // After a Logout post the app exits without reading the reply.
         if (this.loggingOut) {
            KQQMIDlet.instance.exitApp();
            return true;
         }

         String type = connection.getType();
         String contentType = type == null ? "" : type.toLowerCase();
         // A WML page here is a gateway interstitial; the request is sent again afterwards
         if (!bypassWml && (contentType.indexOf("text/vnd.wap.wml") != -1 || contentType.indexOf("application/vnd.wap.wmlc") != -1)) {
            wmlPage = true;
         }

         input = connection.openDataInputStream();
         byte[] body;
         int length;
         // A length of -1 means no Content-Length, so the body is read byte by byte and capped at
         // MAX_REPLY_LENGTH.
         if ((length = (int)connection.getLength()) == -1) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int value;
            while((value = input.read()) != -1) {
               if (buffer.size() >= MAX_REPLY_LENGTH) {
                  buffer.close();
                  throw new IOException("reply too long");
               }

               buffer.write(value);
            }

            body = buffer.toByteArray();
            buffer.close();
         } else {
            // The declared length is checked before allocating, so an oversized size is never
            // allocated.
            if (length < 0 || length > MAX_REPLY_LENGTH) {
               throw new IOException("invalid reply length");
            }

            body = new byte[length];
            input.readFully(body);
         }

         if (!wmlPage) {
            // Prepend a two-byte length so the body can be decoded with readUTF
            int size = body.length;
            byte[] utfData = new byte[size + 2];
            // Example: a 300-byte body gets the prefix bytes 0x01 0x2C (256 + 44). readUTF then
            // decodes the body as modified UTF-8.
            utfData[0] = (byte)(size >> 8);
            utfData[1] = (byte)size;

            for(int index = 0; index < size; ++index) {
               utfData[index + 2] = body[index];
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(utfData);
            DataInputStream utfInput = new DataInputStream(bytes);
            reply = utfInput.readUTF();
            utfInput.close();
            bytes.close();
            if (reply == null) {
               failed = true;
            }
         }
      } catch (ConnectionNotFoundException e) {
         failed = true;
      } catch (IOException e) {
         failed = true;
      } catch (Throwable e) {
         failed = true;
      } finally {
         if (input != null) {
            try {
               input.close();
               input = null;
            } catch (IOException e) {
            }
         }

         if (output != null) {
            try {
               output.close();
               output = null;
            } catch (IOException e) {
            }
         }

         if (connection != null) {
            try {
               connection.close();
               connection = null;
            } catch (IOException e) {
            }
         }

      }

      // A WML interstitial triggers one resend with bypassWml true. A second WML page is then
      // decoded as a normal reply, so there is no further recursion.
      if (!wmlPage) {
         if (failed) {
            handler.handleHttpError(request, "network error");
            return false;
         } else {
            this.deliver(request, handler, reply);
            return true;
         }
      } else {
         return this.sendRequest(request, handler, true);
      }
   }

   private void deliver(String request, ResponseListener handler, String reply) {
      // Any delivered reply resets the idle counter and stores the reply's CKE as the session key.
      // A VERIFYCODE reply goes to the global verify handler instead of the requester.
      this.idleCounter = 0;
      StorageUtil.setSessionKey(StorageUtil.getCkeParam(reply));
      reply = reply.trim();
      if (StorageUtil.getQueryParam("CMD", reply).toUpperCase().equals("VERIFYCODE")) {
         KQQMIDlet.verifyCodeHandler.handleResult(request, reply);
      } else {
         handler.handleResult(request, reply);
      }

   }

   public final void setSessionKeys(String sessionId, String key) {
      this.sessionId = sessionId;
      // XP is the first 16 characters of the hash of key followed by '1'.
      this.sessionKey = HashUtil.hash(key + '1').substring(0, 16);
   }

   public final void stop() {
      // The flag is set before notifying, so a waiting worker sees it on waking and returns.
      this.stopped = true;
      synchronized(this) {
         this.notify();
      }
   }

   public final void verifyCode(String code, ResponseListener handler) {
      this.enqueue("VER=1.3&CMD=VerifyCode&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&SC=2&VC=" + code, handler);
   }

   // RecordHandler: a line received on the socket goes to the request with the same SEQ, else it is a push
   public final boolean onReceive(Communicator from, String line) {
      // The return value tells the Communicator whether the line matched a waiting request.
      // Unmatched lines reach messageBox with a null request.
      ItemEntry entry = this.takeWaiting(StorageUtil.getQueryParam("SEQ", line));
      if (entry != null) {
         this.deliver(entry.request, entry.listener, line);
      } else {
         this.deliver(null, KQQMIDlet.messageBox, line);
      }

      return entry != null;
   }

   // RecordHandler: true = connected, false = connect failed
   public final boolean onConnect(Communicator from, boolean connected) {
      if (!connected) {
         this.lost(from, "connect failed");
      }

      return connected;
   }

   // RecordHandler: the connection dropped or was closed
   public final boolean onDisconnect(Communicator from) {
      this.lost(from, "disconnected");
      return true;
   }

   // RecordHandler: connect refused or bad URL
   public final boolean onRefused(Communicator from) {
      this.lost(from, "connection refused");
      return true;
   }

   /**
    * Removes and returns the first entry whose int SEQ, as a string, matches. A second line with
    * the same SEQ therefore takes the push path.
    */
   private synchronized ItemEntry takeWaiting(String seq) {
      for(int index = 0; index < this.waiting.size(); ++index) {
         ItemEntry entry = (ItemEntry)this.waiting.elementAt(index);
         if (String.valueOf(entry.seq).equals(seq)) {
            this.waiting.removeElementAt(index);
            return entry;
         }
      }

      return null;
   }

   // Only the current connection counts; one let go by deactivate() or by this method is ignored
   private void lost(Communicator from, String reason) {
      Vector taken;
      synchronized(this) {
         if (from != this.comm) {
            return;
         }

         this.comm = null;
         // A fresh list is swapped in under the lock, and listeners are called outside it, so
         // listener code never runs while the lock is held.
         taken = this.waiting;
         this.waiting = new Vector();
      }

      from.shutdown();

      for(int index = 0; index < taken.size(); ++index) {
         ItemEntry entry = (ItemEntry)taken.elementAt(index);
         entry.listener.handleHttpError(entry.request, reason);
      }

   }
}

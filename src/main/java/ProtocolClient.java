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
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class ProtocolClient implements Runnable {
   private volatile boolean stopped = false;
   private Vector pendingRequests = new Vector();
   private Vector pendingListeners = new Vector();
   public String uin;
   private int sequence;
   private int queueBudget = 0;
   private Vector deferredRequests = new Vector();
   private boolean loggingOut = false;
   private int heartbeatCount = 0;
   private int idleCounter = 0;
   public Thread worker = null;
   private String sessionId;
   private String sessionKey;
   public static boolean useAltHost = false;
   private boolean active = false;
   // The reply is decoded with readUTF, whose length prefix is two bytes
   private static final int MAX_REPLY_LENGTH = 65535;

   public ProtocolClient() {
      this.sequence = initialSequence();
      this.worker = new Thread(this);
      this.worker.setPriority(10);
      this.worker.start();
   }

   public final void activate() {
      this.active = true;
   }

   public final void deactivate() {
      this.active = false;
      this.deferredRequests.removeAllElements();
   }

   public final void tick() {
      if (this.active) {
         ++this.heartbeatCount;
         this.drainDeferred();
         ++this.idleCounter;
         if (this.idleCounter > 600) {
            this.idleCounter = 0;
            KQQMIDlet.instance.onSessionExpired(true);
         }

      }
   }

   // Spaces requests out: each one sent reserves 12 ticks before the next deferred one goes
   private void enqueueDeferred(String request, ReplyHandler handler) {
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
            if (this.queueBudget % 12 == 0) {
               if (this.deferredRequests.size() == 0) {
                  return;
               }

               this.enqueue((String)this.deferredRequests.elementAt(0), (ReplyHandler)this.deferredRequests.elementAt(1));
               this.deferredRequests.removeElementAt(1);
               this.deferredRequests.removeElementAt(0);
            }
         }

      }
   }

   private static int initialSequence() {
      Date now = new Date();
      int value;
      return (value = (int)now.getTime() >>> 1) % 256;
   }

   public final void login(String uin, String password, ReplyHandler handler) {
      this.uin = uin;
      String passwordHash = HashUtil.hash(password);
      this.enqueue("VER=1.3&CMD=Login&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&PS=" + passwordHash + "&M5=1" + "&LG=" + KQQMIDlet.strings.languageCode + "&LC=CLIENT_LICENSE_CODE" + "&CKE=" + ProtocolUtil.getSessionKey(), handler);
   }

   public final void fetchMessages(ReplyHandler handler) {
      for(int index = 0; index < this.pendingListeners.size(); ++index) {
         String queued;
         if ((queued = ((ReplyHandler)this.pendingListeners.elementAt(index)).toString()).equals(handler.toString())) {
            return;
         }
      }

      this.enqueue("VER=1.3&CMD=GetMsgEx&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey, handler);
   }

   public final void sendMessage(String target, String message, ReplyHandler handler) {
      this.enqueue("VER=1.3&CMD=CLTMSG&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&UN=" + target + "&MG=" + message, handler);
   }

   public final void listContacts(ReplyHandler handler) {
      this.enqueue("VER=1.3&CMD=List&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&TN=160&UN=0", handler);
   }

   public final void queryStat(ReplyHandler handler) {
      this.enqueueDeferred("VER=1.3&CMD=Query_Stat&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&TN=50&UN=0", handler);
   }

   public final void getInfo(String target, ReplyHandler handler) {
      this.enqueueDeferred("VER=1.3&CMD=GetInfo&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&LV=" + "2" + "&UN=" + target, handler);
   }

   public final void addToList(String target, ReplyHandler handler) {
      this.enqueueDeferred("VER=1.3&CMD=AddToList&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&UN=" + target, handler);
   }

   public final void ackAddToList(String target, String code, String reason, ReplyHandler handler) {
      this.enqueueDeferred("VER=1.3&CMD=Ack_AddToList&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&UN=" + target + "&CD=" + code + "&RS=" + reason, handler);
   }

   public final void delFromList(String target, ReplyHandler handler) {
      this.enqueueDeferred("VER=1.3&CMD=DelFromList&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&UN=" + target, handler);
   }

   public final void fetchProfile(String age, String sex, String province, ReplyHandler handler) {
      this.enqueue("VER=1.3&CMD=Finger&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&AG=" + age + "&SX=" + sex + "&PV=" + province, handler);
   }

   public final void changeStatus(String status, ReplyHandler handler) {
      this.enqueue("VER=1.3&CMD=Change_Stat&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&ST=" + status, handler);
   }

   public final void logout(ReplyHandler handler) {
      if (this.pendingRequests.size() > 0) {
         KQQMIDlet.instance.exitApp();
      } else {
         this.loggingOut = true;
         KQQMIDlet.keepAliveTimer.cancel();
         this.enqueue("VER=1.3&CMD=Logout&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey, handler);
      }
   }

   private synchronized void enqueue(String request, ReplyHandler handler) {
      if (this.sequence == 65535) {
         this.sequence = 1;
      }

      this.pendingRequests.addElement(request);
      this.pendingListeners.addElement(handler);
      this.wakeWorker();
   }

   private void wakeWorker() {
      this.notify();
   }

   public final void run() {
      while(!this.stopped) {
         String request;
         ReplyHandler handler;
         synchronized(this) {
            while(this.pendingRequests.size() == 0) {
               try {
                  this.wait();
               } catch (InterruptedException e) {
               }

               if (this.stopped) {
                  return;
               }
            }

            request = (String)this.pendingRequests.elementAt(0);
            handler = (ReplyHandler)this.pendingListeners.elementAt(0);
         }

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

         HttpConnection connection;
         (connection = (HttpConnection)Connector.open("http://" + "10.0.0.172" + ":80" + path)).setRequestProperty("X-Online-Host", host);
         return connection;
      } else {
         return (HttpConnection)Connector.open(url);
      }
   }

   private boolean sendRequest(String request, ReplyHandler handler, boolean bypassWml) {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      String reply = null;
      boolean failed = false;
      boolean wmlPage = false;

      try {
         for(int attempt = 0; attempt < 2; ++attempt) {
            try {
               connection = openConnection(KQQMIDlet.serverUrl, useAltHost);
               connection.setRequestMethod("POST");
               connection.setRequestProperty("Connection", "close");
               byte[] payload = ProtocolUtil.toUtf8Bytes(request);
               connection.setRequestProperty("Content-Length", payload.length + "");
               output = ((OutputConnection)connection).openDataOutputStream();
               output.write(payload);
               output.flush();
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

         input = ((InputConnection)connection).openDataInputStream();
         byte[] body;
         int length;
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
            if (length < 0 || length > MAX_REPLY_LENGTH) {
               throw new IOException("invalid reply length");
            }

            body = new byte[length];
            input.readFully(body);
         }

         if (!wmlPage) {
            // Prepend a two-byte length so the body can be decoded with readUTF
            int size = body.length;
            byte[] utfData;
            (utfData = new byte[size + 2])[0] = (byte)(size >> 8);
            utfData[1] = (byte)size;

            for(int index = 0; index < size; ++index) {
               utfData[index + 2] = body[index];
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(utfData);
            DataInputStream utfInput;
            reply = (utfInput = new DataInputStream(bytes)).readUTF();
            utfInput.close();
            bytes.close();
            if (reply == null) {
               failed = true;
            }
         }
      } catch (ConnectionNotFoundException e) {
         failed = true;
         new StringBuffer().append("http connect ConnectionNotFoundException:").append(e.getMessage());
      } catch (IOException e) {
         failed = true;
         new StringBuffer().append("http connect IOException:").append(e.getMessage());
      } catch (Throwable e) {
         failed = true;
         new StringBuffer().append("http connect Exception:").append(e.getMessage());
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

      if (!wmlPage) {
         if (failed) {
            handler.resetPending();
            return false;
         } else {
            this.idleCounter = 0;
            ProtocolUtil.setSessionKey(ProtocolUtil.getCkeParam(reply));
            reply = reply.trim();
            if (ProtocolUtil.getQueryParam("CMD", reply).toUpperCase().equals("VERIFYCODE")) {
               KQQMIDlet.verifyCodeHandler.handleVerifyCode(request, reply);
            } else {
               handler.onReply(request, reply);
            }

            return true;
         }
      } else {
         return this.sendRequest(request, handler, true);
      }
   }

   public final void setSessionKeys(String sessionId, String key) {
      this.sessionId = sessionId;
      this.sessionKey = HashUtil.hash(key + '1').substring(0, 16);
   }

   public final void stop() {
      this.stopped = true;
      synchronized(this) {
         this.notify();
      }
   }

   public final void verifyCode(String code, ReplyHandler handler) {
      this.enqueue("VER=1.3&CMD=VerifyCode&SEQ=" + this.sequence++ + "&UIN=" + this.uin + "&SID=" + this.sessionId + "&XP=" + this.sessionKey + "&SC=" + "2" + "&VC=" + code, handler);
   }
}

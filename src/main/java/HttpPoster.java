/*
 * Sends HTTP requests one at a time on a background thread and reports each reply or failure to
 * the listener queued with it. enqueue appends to four parallel Vectors under the object's monitor
 * and wakes the worker. run reads the head entry, sends it through sendRequest outside the lock,
 * then removes it, so requests go out in submission order. stop ends the loop after the current
 * request.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class HttpPoster implements Runnable {
	private MIDlet midlet;

	/**
	 * Parallel queues: index i of each Vector belongs to one request, so every add and every
	 * remove touches all four while holding the monitor.
	 */
	private Vector requestUrls = new Vector();
	private Vector requestBodies = new Vector();
	private Vector callbacks = new Vector();
	private Vector useBodyFlags = new Vector();
	public Thread worker;

	// Responses are decoded with readUTF, whose length prefix is 16 bits wide
	private static final int MAX_RESPONSE_LENGTH = 0xFFFF;

	private volatile boolean stopped = false;
	private boolean useProxy = false;
	private String proxyHost = "10.0.0.172:80";

	public HttpPoster(MIDlet midlet) {
		this.midlet = midlet;
		loadProxySetting();
		worker = new Thread(this);
		worker.setPriority(Thread.MAX_PRIORITY);
		worker.start();
	}

	/**
	 * Only the exact values "Y" and "N" change useProxy; a missing or other value keeps the false
	 * default. A present proxy property replaces proxyHost as given, port included.
	 */
	private void loadProxySetting() {
		String qqUseProxy = midlet.getAppProperty("QQ-UseProxy");
		if (qqUseProxy != null) {
			if (qqUseProxy.equals("Y")) {
				useProxy = true;
			} else if (qqUseProxy.equals("N")) {
				useProxy = false;
			}
		}
		String proxy = midlet.getAppProperty("QQ-Proxy");
		if (proxy != null) {
			proxyHost = proxy;
		}
	}

	/**
	 * The proxy flag reaches sendRequest as addHostHeader and forces the gateway route for this
	 * one request even when the useProxy field is false.
	 */
	public synchronized void enqueue(String requestUrl, String content,
			ResponseListener callback, boolean proxy) {
		requestUrls.addElement(requestUrl);
		requestBodies.addElement(content);
		callbacks.addElement(callback);
		useBodyFlags.addElement(new Boolean(proxy));
		notify();
	}

	public void run() {
		String requestUrl = null;
		String requestBody = null;
		ResponseListener callback = null;
		boolean useProxy = false;

		while (!stopped) {
			synchronized (this) {
				while (requestUrls.size() == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
						QqRecordTools.log("error in httpposter-run");
					}
					if (stopped) {
						return;
					}
				}
				// The entry stays queued while its request runs. Only this thread removes entries,
				// so index 0 is still the same request when it is removed, and the network call is
				// made without holding the lock.
				requestUrl = (String) requestUrls.elementAt(0);
				requestBody = (String) requestBodies.elementAt(0);
				callback = (ResponseListener) callbacks.elementAt(0);
				useProxy = ((Boolean) useBodyFlags.elementAt(0))
						.booleanValue();
			}
			sendRequest(requestUrl, requestBody, callback, useProxy);
			synchronized (this) {
				requestUrls.removeElementAt(0);
				requestBodies.removeElementAt(0);
				callbacks.removeElementAt(0);
				useBodyFlags.removeElementAt(0);
			}
		}
	}

	private boolean sendRequest(String requestUrl, String requestBody,
			ResponseListener callback, boolean addHostHeader) {
		HttpConnection httpConn = null;
		DataInputStream connInput = null;
		DataOutputStream connOutput = null;
		String response = null;
		String errorMessage = null;
		boolean hasError = false;
		try {
			if (addHostHeader || useProxy == true) {
				// Route through the WAP gateway, passing the real host in X-Online-Host
				String realRequest = requestUrl;
				int startPos = "http://".length();
				int urlEndPos = realRequest.indexOf('/', startPos);
				String host;
				String requestFileName;
				if (urlEndPos < 0) {
					host = realRequest.substring(startPos);
					requestFileName = "";
				} else {
					host = realRequest.substring(startPos, urlEndPos);
					requestFileName = realRequest.substring(urlEndPos);
				}
				QqRecordTools.log("http://" + proxyHost + requestFileName);
				QqRecordTools.log("X-Online-Host:" + host);
				httpConn = (HttpConnection) Connector.open(
						"http://" + proxyHost + requestFileName,
						Connector.READ_WRITE, true);
				httpConn.setRequestProperty("X-Online-Host", host);
			} else {
				QqRecordTools.log(requestUrl);
				httpConn = (HttpConnection) Connector.open(requestUrl,
						Connector.READ_WRITE, true);
			}
			httpConn.setRequestProperty("Connection", "close");
			// Content-Length is the UTF-8 byte count, which is larger than the character count for
			// non-ASCII text.
			if (requestBody == null) {
				httpConn.setRequestMethod(HttpConnection.GET);
			} else {
				httpConn.setRequestMethod(HttpConnection.POST);
				byte[] requestData = QqRecordTools.toUtf8(requestBody);
				httpConn.setRequestProperty("Content-Length", "" + requestData.length);
				connOutput = httpConn.openDataOutputStream();
				connOutput.write(requestData);
			}

			connInput = httpConn.openDataInputStream();
			long declaredLength = httpConn.getLength();
			if (declaredLength > MAX_RESPONSE_LENGTH) {
				throw new IOException("response too long:" + declaredLength);
			}
			int responseLength = (int) declaredLength;
			byte[] network;
			if (responseLength >= 0) {
				network = new byte[responseLength];
				connInput.readFully(network);
			} else {
				// getLength returned -1 because no length was sent. The body is read until end of
				// stream, failing once 65535 bytes are buffered and another byte arrives, which is
				// the same limit as the check above.
				int ch;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				while ((ch = connInput.read()) != -1) {
					if (bout.size() >= MAX_RESPONSE_LENGTH) {
						bout.close();
						throw new IOException("response too long");
					}
					bout.write(ch);
				}
				network = bout.toByteArray();
				bout.close();
			}

			// Prefix the body with its length so it can be decoded with readUTF
			int payloadSize = network.length;
			// For a 300-byte body the prefix is 0x01, 0x2C. Bytes that are not valid modified
			// UTF-8 make readUTF throw an IOException, which is reported like a network error.
			byte[] payload = new byte[payloadSize + 2];
			payload[0] = (byte) (payloadSize >> 8);
			payload[1] = (byte) payloadSize;
			System.arraycopy(network, 0, payload, 2, payloadSize);
			ByteArrayInputStream bin = new ByteArrayInputStream(payload);
			DataInputStream din = new DataInputStream(bin);
			response = din.readUTF();
			din.close();
			bin.close();

			if (response == null) {
				hasError = true;
				errorMessage = "http respone null";
			}
		} catch (ConnectionNotFoundException ce) {
			hasError = true;
			errorMessage = "http connect ConnectionNotFoundException:"
					+ ce.getMessage();
		} catch (IOException ioe) {
			hasError = true;
			errorMessage = "http connect IOException:" + ioe.getMessage();
		} catch (Exception e) {
			hasError = true;
			errorMessage = "http connect Exception:" + e.getMessage();
		} finally {
			if (connInput != null) {
				try {
					connInput.close();
				} catch (IOException e) {
				}
			}
			if (connOutput != null) {
				try {
					connOutput.close();
				} catch (IOException e) {
				}
			}
			if (httpConn != null) {
				try {
					httpConn.close();
				} catch (IOException e) {
				}
			}
		}

		// The request body is passed back as the key, so a listener can match the result to its
		// request. The reply is trimmed before delivery.
		if (hasError) {
			QqRecordTools.log(errorMessage);
			callback.handleHttpError(requestBody, errorMessage);
			return false;
		} else {
			QqRecordTools.log(Calendar.getInstance() + "receive:" + response);
			callback.handleResult(requestBody, response.trim());
			return true;
		}
	}

	/**
	 * A worker waiting on an empty queue wakes and returns. A worker inside sendRequest finishes
	 * and removes that request, then exits at the loop test, leaving later entries unsent.
	 */
	public void stop() {
		stopped = true;
		synchronized (this) {
			notify();
		}
	}
}

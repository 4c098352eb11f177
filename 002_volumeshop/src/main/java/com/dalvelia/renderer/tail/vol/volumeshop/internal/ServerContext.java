package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.IPerformanceHook;
import com.dalvelia.renderer.IPerformanceTarget;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.masks.UploadMaskHandler;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.resource.IVolumeResource;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.resource.VolumeResourceFactory;
import com.dalvelia.renderer.vol.IVolume;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONObject;

/**
 * Represents a session between the VolumeViewer client and the VolumeShop server.
 * 
 * It is used for:
 * 
 * 1. Controlling a single VolumeShop processing session
 * - Each task and rendition client within the VolumeViewer could cause several VolumeShop tasks and renditions.
 *   The server stream is used to ensure that there will not be a mix of different VolumeViewer tasks inside
 *   the VolumeShop context.
 * 2. Receiving rendition updates from the server.
 *   All individual tasks should be paused, until a new rendition comes from the server.
 *   This is realized via permission to actually update the buffer, which is controlled by the waitForRenderingStart()
 *   function. That calls block and will be released by the notifyRenderingStart() function. 
 *   
 * @see IUpdatableBuffer
 * @see ServerStream
 */
public class ServerContext implements IPerformanceHook
{
  // Should the context come to an end
  volatile boolean stopped = false;
  
  // Server not available (broken or not existing)?
  boolean unavailable = false;

  // URL to the VolumeShop server
  public String urlVolShop;

  // A session ID, used for logging purposes
  protected String sessionId;
  
  // HTTP host of the server for VolumeShop
  protected String hostVolShop;
  
  // HTTP port of the server for VolumeShop
  protected int portVolShop;
  
  // Stream ID as received from the server
  protected volatile int streamId = -1;
  
  // Last transmitted transaction ID
  protected int transactionId = 0;
  
  // Cookies used to retain a session on the server
  public String cookieString;
  
  // The total number of volumes which shall be available to trigger availability of the renderer.
  protected int totalVolumes = Integer.MAX_VALUE;
  
  // The number of volumes which are already available. Once availVolumes >= totalVolumes -> rendering possible!
  protected int availVolumes = 0;

  // The number of volumes which have completed their initialization.
  // Loading status is visible, once complVolumes >= totalVolumes.
  protected int complVolumes = 0;

  // Instance for performance measurements.
  protected IPerformanceTarget perf;

  /**
   * Creates a context for the VolumeShop server at the given address. No connection is made here;
   * the stream on the server is created on first use.
   * 
   * The session ID is used for logging purposes.
   * 
   * @param urlVolShop  Address of the VolumeShop server
   * @param sessionId   Session ID (to be used for logging purposes)
   */
  public ServerContext(String urlVolShop, String sessionId) {
	
    // Setup settings for TCP/IP connections
    this.urlVolShop = urlVolShop;
    this.sessionId = sessionId;
    
	// Derive host from URI of VolumeShop (with or without a port), the port is fixed
    hostVolShop = URI.create(urlVolShop).getHost();
    portVolShop = 6677;
  }
  
  /**
   * Creates a ServerStream, which waits for the previous VolumeViewer task to be completed.
   * 
   * The stream context name is passed. Additionally, the UpdatableBuffer
   * is required to retrieve the image.
   */
  public ServerStream createServerStream(String context, IUpdatableBuffer viewBuffer) {
    // A stopped context hands out no streams. Callers must handle a null return.
    if (stopped) return null;

    // Streams other than the primary one wait until all volumes have been completed.
    if (!"Primary".equals(context)) waitForVolumeComplete();
    // The wait also ends when finish() sets stopped, so check again rather than return a stream
    // for a dead context.
    if (stopped) return null; // Abort if terminated waiting
    
    return new ServerStream(this, context, viewBuffer);
  }

  /**
   * Creates a ServerStream, which waits for the previous VolumeViewer task to be completed.
   * 
   * The stream context name is passed; no buffer is attached.
   */
  public ServerStream createServerStream(String context) {
    // Same rules as the overload above, but the stream gets no buffer.
    if (stopped) return null;

    // Streams other than the primary one wait until all volumes have been completed.
    if (!"Primary".equals(context)) waitForVolumeComplete();
    // The wait ends on stop as well as on completion, so check again.
    if (stopped) return null; // Abort if terminated waiting
    
    return new ServerStream(this, context);
  }

  /**
   * 
   * Each volume is specified with a volume key, which is a JSON string. It should also contain all
   * parmaeters which are necessary in order to replace the time series parameters independently of
   * the parmaeters itself (taking advantage of caching, etc.).
   * 
   */
  public IVolumeResource createVolumeResource(IVolume vol, VolumeShopCacheLogic cacheLogic, int channel, String volKey, Matrix4d ref2reg, IVolume volBase, String processing) throws VolumeShopException {
    // The stream id and cookies must exist before the resource is built, because both are passed
    // to it.
    assureValidStream();
    
    // totalVolumes is the count the rendering and completion counters must reach. A negative
    // channel means a single volume. Otherwise at least two are expected: channel 0 gives 2 and
    // channel 3 gives 4.
    if (channel < 0) totalVolumes = 1;
    else             totalVolumes = Math.max(2, channel+1);
    
    // The stream id and cookie string are passed by value, so the resource keeps the values
    // current at this moment.
    return VolumeResourceFactory.getInstance().createVolumeResource(vol, urlVolShop, streamId, cookieString, cacheLogic, channel, volKey, ref2reg, volBase, processing);
  }
  
  /**
   * Specifies the mask volume, which will be uploaded to the VolumeShop.
   */
  public UploadMaskHandler createMaskHandler(IVolume vol, IVolume volSup, String volKey) throws VolumeShopException {
    // The mask upload needs the server stream and session cookies, so make sure they exist first.
    assureValidStream();

    return new UploadMaskHandler(vol, volSup, urlVolShop, streamId, cookieString, volKey);
  }
  
  /**
   * Informs about the Stream ID registered on the server. If not already created, this will do.
   * Once returned, following requests to the server are valid.
   */
  public int getStreamId() throws VolumeShopException {
	// This may block while the stream is created over HTTP. It throws if the server stays
	// unreachable.
	assureValidStream();
    return streamId;
  }
  
  /**
   * Ensures that the stream is valid to that point in time. This will create a stream, if not yet happened.
   */
  protected void assureValidStream() throws VolumeShopException {
	// Only one thread creates the stream, and later callers see the volatile id without another
	// request. The value -1 means "not created yet". The lock is not the context's own, so
	// finish() is not held up by a slow server and the retry loop sees stopped.
	synchronized (streamLock) {
	  if (streamId != -1) return;
	
	  // Create the stream ID on the server via a special REST API.
	  streamId = createStreamId();
	}
  }

  // Lock of the stream creation
  private final Object streamLock = new Object();

  /**
   * Query if the specific volume is already cached on the VolumeShop server.
   * (search by the specified key)
   */
  public boolean isCached(String volumeKey) {
    try {
      // The key is URL-encoded because it is a JSON string with characters that are not legal in a
      // query.
      URL url = new URL(urlVolShop + "/downloadresource?mode=query&name=" + URLEncoder.encode(volumeKey, "UTF-8"));

      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("GET");
      // There is no connect timeout, only a 5 second read timeout.
      conn.setReadTimeout(5000);  
      conn.connect();
      
      // Only status 200 means cached. Any other status, and any failure including a malformed URL,
      // counts as not cached.
      if (conn.getResponseCode() == 200) return true;
      
      return false;
    } catch (Throwable th) {
      // Not exists if broken
      th.printStackTrace();
      return false;
    }
  }
  
  /**
   * Triggers the server to load a volume out of the cache.
   */
  public void triggerCachedLoad(String volKey) {
    try {
      // This uses the streamId field directly, without assureValidStream(). If no stream has been
      // created, -1 is sent.
      URL url = new URL(urlVolShop + "/uploadresource?streamId=" + streamId);

      // 1. Initialize HTTP connection
      HttpClient httpclient = new DefaultHttpClient();
      // HTTP/1.1 is set explicitly to match the chunked framing written into the body below.
      httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 
      
      HttpPost post = new HttpPost(url.toString());
      post.setHeader("cookie", this.cookieString);
      
      JSONObject json = new JSONObject();
      json.put("name", volKey);
      
      // 2. Assemble the message as a single chunk followed by the terminating chunk
      String jsonString = json.toString();
      // The body is framed by hand in chunked form: the hex length, CRLF, the data, CRLF, then the
      // terminating "0" chunk. A 26-character JSON gives the prefix "1a". The length counts chars,
      // so it matches the byte count only for single-byte characters.
      post.setEntity(new StringEntity(Integer.toHexString(jsonString.length()) + "\r\n" + jsonString + "\r\n0\r\n\r\n"));
      
      // 3. Send the request
      httpclient.execute(post);
    } catch (Throwable th) {
   	  // Print exception, but do not break
      th.printStackTrace();
    }
  }
  
  /**
   * Creates a new session on the server.
   */
  private int createStreamId() throws VolumeShopException {
	
	// The server gets at most three attempts, one second apart. Stopping or marking the server
	// unavailable ends the loop early.
	int retry = 3;
	while (retry > 0 && !stopped && !unavailable) {
	  retry--;
      try {
        URL url = new URL(urlVolShop + "/createstream");

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        // Both the connect and read timeouts are 300000 ms, so one attempt can block for up to
        // five minutes per phase.
        conn.setConnectTimeout(300000); // up to 5 minutes wait for the session. should be enough.
        conn.setReadTimeout(300000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("content-type", "application/json");
        conn.setRequestProperty("content-length", "0");
        conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
        
        // Read return answer from POST request
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        
        String line;
        String SessionIDLine = null;
        
        // Only the last line of the response is kept and parsed as JSON. A stop request during
        // reading leaves whatever line was read last.
        while ((line = rd.readLine()) != null && !stopped) {
          // Keep the last line, which is expected to be JSON
          SessionIDLine = line;
        }
        rd.close();
        
        // Retrieve cookies
        Map<String, List<String>> fields = conn.getHeaderFields();
        // The header map key is looked up in lower case only. If no such key is present, the
        // cookie string becomes empty.
        List<String> cookieFields = fields.get("set-cookie");
        if (cookieFields != null) {
          List<HttpCookie> cookies = new ArrayList<HttpCookie>();
          for (int i = 0; i < cookieFields.size(); ++i) {
          	// One header value may hold several cookies, so each value is parsed and all results
          	// are collected.
          	cookies.addAll(HttpCookie.parse(cookieFields.get(i)));
          }
          // Join the cookies separated by ';'
          this.cookieString = "";
          for (int i = 0; i < cookies.size(); ++i) {
          	// Cookies are joined with ';' and no space, e.g. "a=1;b=2". An empty list leaves an
          	// empty string.
          	this.cookieString += i == 0? cookies.get(i).toString() : (";" + cookies.get(i));
          }
        } else {
          this.cookieString = "";
        }
        
        // Parse any JSON which we received
        JSONObject SessionIDJSON = new JSONObject(SessionIDLine);
        // A missing "streamId" key or an unparsable last line throws. The generic catch below then
        // counts it as a failed attempt.
        int id = SessionIDJSON.getInt("streamId");
        
        System.out.println("{" + sessionId + "} JSON RSP: StreamID: " + id + " (" + conn.getResponseMessage() + ") - " + this.cookieString);
        return id;
      } catch (ConnectException conn) {
        // fallback to retry
        System.out.println("Unable to connect to server: " + urlVolShop);
      } catch (Throwable th) {
   	    // All other failures fall through to the same retry path as a refused connection.
   	    th.printStackTrace();
      }
      
      // error during creating the stream or reading answer.
      System.out.println("{" + sessionId + "} JSON RSP: StreamID: RETRY ("+ retry + " more times ...)");
      // reconnect in 1 second, maybe it was a short network interruption
      try { Thread.sleep(1000); } catch (Throwable th) {}
	}

	// termination due to this reason:
	unavailable = true;
	// After all attempts fail, the context is marked both unavailable and stopped. Every waiter
	// and later call then gives up instead of retrying.
	stopped = true;
	throw new VolumeShopUnavailableException();
  }    
  
  /**
   * This runs a receiving stream.
   * 
   * It will subscribe to the server and keep the connection alive. On connection loss, the
   * loop tries to reconnect.
   * 
   * During the (re)connect phase, the task is not yet started, so regard the necessity of a connection
   * to have been already created before processing. This eases triggering the sending stream later on.
   * 
   * Once a new data package is received, it is loaded into the buffer directly. Mutual exclusion should
   * be done via the buffer rather than via the context. Only corner cases should be regarded by the
   * context, e.g. that the viewer is switched to another quality mode and thus, some pending data
   * shall be ignored.
   * 
   * All these have to be done, since (potentially) the WebGUI is streaming multiple data sources at the
   * same time. If one is configured to be ignored, still no stage should be blocked.
   */
  public void receiveRendition(ReceivingRendition rec, IUpdatableBuffer framework, ServerStream context) throws VolumeShopException {
    // Checks repeat around each blocking step, because finish() or rec.quit can change state while
    // this thread waits.
    if (stopped || rec.quit) return;
	
	// make sure a stream exists on the server
    assureValidStream();
  
    // wait till rendering is possible
    if (stopped || rec.quit) return;

    // This blocks until enough volumes are available, or until the context stops.
    waitForRenderingStart();
    if (stopped || rec.quit) return;
    
    try {
      URL url = new URL(urlVolShop + "/viewstream?streamId=" + streamId + "&sourceName=" + context.getStreamName());

      // At most five consecutive failed connections are allowed.
      int reconnects = 5;
      while (!stopped && !rec.quit && reconnects > 0) {
        try {
          URLConnection conn = url.openConnection();
          conn.setConnectTimeout(300000); // wait up to 5 minutes to interact with server
          conn.setReadTimeout(300000);
          conn.setRequestProperty("cookie", cookieString);
          
          // rec is locked so that a thread setting rec.quit cannot miss the new input stream. It
          // sees either no stream or this one, and can close it.
          synchronized (rec) {
	        if (rec.quit) return; // final check that listening will be done. if not, this will close the streaming view thread.
            rec.in = conn.getInputStream();
          }

          // start receive loop.
          context.notifyViewStreamCalled();
          // A successful connection restores the budget, so only failures in a row end the loop.
          reconnects = 5;
          
          // This returns normally at the end of the stream, and the outer loop then reconnects
          // without using up a retry.
          receiveRenditionLoop(rec, framework, context);
        } catch (SocketTimeoutException io) {
          // just read again without wasting too much time..
        } catch (IOException io) {
		  // do not print any exception, if this stream has stopped (happens, on the server side if you kill the stream)
		  if (!stopped && !rec.quit) {
	        System.out.println("{" + sessionId + "} IO Exception: (" + io.getMessage() + ") reconnecting: "+ reconnects);
	        
	        // reconnect in 1 second, maybe it was a short network interruption
		    try { Thread.sleep(1000); } catch (Throwable th) {}
		  }
		  
		  // Read timeouts are caught above and never reach here. Only other I/O errors use up a
		  // reconnect.
		  reconnects--;
		}
	  }
    } catch (MalformedURLException mustNotHappen) { mustNotHappen.printStackTrace(); }
  }
  
  /**
   * This receives one rendition on the current thread.
   * 
   * The thread will subscribe to the server automatically.
   * 
   * A "format=image" will circumvent any wrapping and restrict the receive loop to load a raw image.
   * 
   * There is a single connection attempt only; on failure nothing is received.
   * 
   * Once a new data package is received, it is loaded into the buffer directly. Mutual exclusion should
   * be done via the buffer rather than via the context. Only corner cases should be regarded by the
   * context, e.g. that the viewer is switched to another quality mode and thus, some pending data
   * shall be ignored.
   * 
   * All these have to be done, since (potentially) the WebGUI is streaming multiple data sources at the
   * same time. If one is configured to be ignored, still no stage should be blocked.
   */
  public void receiveOneRendition(ReceivingRendition rec, IUpdatableBuffer framework, ServerStream context) throws VolumeShopException {
    if (stopped || rec.quit) return;
	
	// make sure a stream exists on the server
    assureValidStream();
  
    // wait till rendering is possible
    if (stopped || rec.quit) return;

    waitForRenderingStart();
    if (stopped || rec.quit) return;
    
    try {
      // "format=image" makes the server send one raw image. The body length comes from the HTTP
      // header instead of in-stream headers.
      URL url = new URL(urlVolShop + "/viewstream?streamId=" + streamId + "&sourceName=" + context.getStreamName() + "&format=image");

      // single attempt, do not try to reconnect
      try {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(300000); // wait up to 5 minutes to interact with server
        conn.setReadTimeout(300000);
        conn.setRequestProperty("cookie", cookieString);
        
        synchronized (rec) {
	      if (rec.quit) return; // final check that listening will be done. if not, this will close the streaming view thread.
          rec.in = conn.getInputStream();
        }
        
        // The whole response body is handed to the buffer with the length from the Content-Length
        // header.
        framework.updateBuffer(rec.in, conn.getContentLength());
      } catch (SocketTimeoutException io) {
        // give up on timeout
      } catch (IOException io) {
		if (!stopped && !rec.quit) {
	      // This is a single attempt, so "0" reconnects remain.
	      System.out.println("{" + sessionId + "} IO Exception: (" + io.getMessage() + ") reconnecting: "+ 0);
	      
	      // short pause before giving up
		  try { Thread.sleep(1000); } catch (Throwable th) {}
		}
	  }
    } catch (MalformedURLException mustNotHappen) { mustNotHappen.printStackTrace(); }
  }
  
  /**
   * While there is no corresponding context, running as long as there is a stream and it should proceed.
   * 
   * Note: Since the buffer manages all locks, this has not to regard concurrency deep down.
   */
  protected void receiveRenditionLoop(ReceivingRendition rec, IUpdatableBuffer framework, ServerStream context) throws IOException {
    // jpegSize is reset for each new connection, so a blank line never triggers a read using a
    // size from an earlier stream.
    rec.jpegSize = 0;
    
    while (!stopped && !rec.quit) {
      
      // parse next entry. assume entry to be terminated by a \n
      int pos = 0; int read = 0;
      // Bytes are read one at a time up to '\n'. The '\r' stays in the line, so a blank line
      // arrives as "\r".
      do {
        read = rec.in.read();
        if (read < 0) {
          // End of stream returns normally, and the caller treats this as a reason to reconnect.
          System.out.println("Terminated:" + new String(rec.buffer, 0, pos));
          return;
        }
        if (stopped || rec.quit) return;
        if (read != '\n') {
          // A line longer than rec.buffer ends this connection with an IOException instead of
          // overflowing.
          if (pos >= rec.buffer.length) {
            throw new IOException("Stream line exceeds buffer size of " + rec.buffer.length + " bytes");
          }
          rec.buffer[pos++] = (byte)read;
        }
      } while (read != '\n' && !stopped && !rec.quit);
      if (stopped || rec.quit) return;
      
      String command = new String(rec.buffer, 0, pos);
      // A blank line after a content-length header marks the start of the image body. Until a size
      // has been seen, blank lines are ignored.
      if ("\r".equals(command) && rec.jpegSize > 0) {
        if (perf != null) {
          perf.addTimestamp("fN", System.currentTimeMillis());
        }

        // now read the jpegSize bytes to fill the input buffer or simply copy
        framework.updateBuffer(rec.in, rec.jpegSize);

        // hook into context to provide stage information
        context.notifyRendition();
		
      }  else if (command.contains("content-length")) {
    	// value between ':' and '\r', e.g. "content-length: 12345\r"
    	
        String jpegSizeString = command.substring(command.indexOf(':') + 1, command.indexOf('\r'));
        jpegSizeString = jpegSizeString.trim();
        // A non-numeric value throws NumberFormatException, which is not an IOException.
        int jpegSize = Integer.parseInt(jpegSizeString);
        if (jpegSize < 0) {
          throw new IOException("Invalid content-length: " + jpegSize);
        }
        // The size is kept for every following frame until another header replaces it.
        rec.jpegSize = jpegSize;
                
      } else if (perf != null && command.startsWith("set-cookie")) {
        
        // This assumes the line begins with "set-cookie:Primary=" (19 characters). The rest is
        // treated as Base64-encoded JSON. The line is parsed only when a performance target is
        // attached.
        String debugInfo = command.substring("set-cookie:Primary=".length());
        
        try {
          // Decoding 
	      byte[] b64 = Base64.decode(debugInfo);
	        
	      // Parse the JSON (assume keys to be available etc.)
	      JSONObject json = new JSONObject(new String(b64));
	      JSONObject times = json.getJSONObject("_internal");
	      
	      int id = times.getInt("ClientRequestRangeEnd");
	      
	      // A negative id is not recorded.
	      if (id >= 0) perf.addTimestamp("vId", id);
	      
	      // relative to the zero point
	      double rendr = times.getDouble("RenderTime");
	      double readt = times.getDouble("ReadTime");
	      double compr = times.getDouble("CompressTime");
	      double total = times.getDouble("TotalTime");
	      
	      // synthetic concurrent case:
	      double base = 0;
	      perf.addTimestamp("sV", 0.0   , "sN"); /* start processing              */
	      perf.addTimestamp("sG", base  , "sN"); /* start rendering               */
	      base += rendr;                  
	      perf.addTimestamp("fG", base  , "sN"); /* end of rendering              */
	      perf.addTimestamp("sA", base  , "sN"); /* start asynchronous readback   */
	      base += readt;
	      perf.addTimestamp("fA", base  , "sN"); /* end of readback               */
	      perf.addTimestamp("sC", base  , "sN"); /* start compression of data     */
	      base += compr;                 
	      perf.addTimestamp("fC", base  , "sN"); /* end of compression            */
	      perf.addTimestamp("fV", total , "sN"); /* end processing                */
	      
        } catch (Throwable th) {
          // Bad or missing debug data is logged only and does not end the stream.
          th.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Allows to send control messages. This is done synchronously, since we will have to trigger some kind
   * of cancel/GUI/redraw request as long as all previous parameters have been submitted. Furthermore,
   * users will always follow the rendering rate of the server or will lowly exceed that
   * performance. Since the requests itself are atomic - sending and receiving another on is
   * almost free, this could be used for a synchronized programming model. Results must be
   * validated within the current state anyway.
   * 
   * @param jsonMessage  A JSON message to described what should happen on the VolumeShop side.
   * @return             The response message of the server, "STOPPED" or an error message.
   * @throws VolumeShopException
   */
  protected String sendControl(String jsonMessage) throws VolumeShopException {
	// "STOPPED" is a sentinel that callers can tell apart from a server response message.
	if (stopped) return "STOPPED";
	
	// make sure a stream exists on the server
    assureValidStream();
  
    // check again
    if (stopped) return "STOPPED";

    // Hook into the timeline
    if (perf != null) perf.addTimestamp("sN", System.currentTimeMillis());
    
    try {
      
      String err = null;
      // Three attempts are made, 250 ms apart. Each one opens a new connection.
      int retry = 3;
      while (retry > 0) {
        try {
          // try to send, give up otherwise
		  return sendControlRetry(jsonMessage);
        } catch (IOException io) {
		  // retry shortly, maybe it was a short network interruption
		  System.out.println("{" + sessionId + "} IO Exception during sendControl( "+ jsonMessage +" ): [" + (err = io.getMessage()) + "] reconnecting: "+ retry);
		  try { Thread.sleep(250); } catch (Throwable th) {}
		  retry--;
		}
	  }

      // error during sending control or reading answer.
      // termination due to this reason:
	  stopped = true;
	  unavailable = true;
      return err;
    } catch (Throwable th) {
   	  th.printStackTrace();
      // Any other failure, including stream creation, also ends the context. The message of the
      // exception is returned, and it may be null.
      stopped = true;
      unavailable = true;
	  return th.getMessage();
    }
  }
  
  /**
   * Supports retry by throwing exceptions, to reduce indentation.
   */
  private String sendControlRetry(String jsonMessage) throws Throwable {
    OutputStream controlOut = null;
    HttpURLConnection controlConn = null;
    
    // This is a POST with an arbitrary return value. The answer body is discarded.
    URL url = new URL(urlVolShop + "/controlstream?streamId=" + streamId);
    
    controlConn = (HttpURLConnection)url.openConnection();
    controlConn.setRequestMethod("POST");
    controlConn.setRequestProperty("content-type", "application/json");
    // The length is the char count, while the bytes use the platform encoding. These agree only
    // for single-byte text.
    controlConn.setRequestProperty("content-length", jsonMessage.length() + "");
    controlConn.setRequestProperty("cookie", cookieString);
    controlConn.setReadTimeout(5000);
    controlConn.setDoOutput(true);
    
    controlOut = controlConn.getOutputStream();
    controlOut.write(jsonMessage.getBytes());
    controlOut.flush();
    
    // Automatically sends the data on that action: We are done after
    // reading has finished.
    BufferedReader rd = new BufferedReader(new InputStreamReader(controlConn.getInputStream()));
    while (rd.readLine() != null) {
    }
    rd.close();
    
    // This returns the HTTP reason phrase, e.g. "OK", not the body.
    return controlConn.getResponseMessage();
  }
  
  /**
   * Triggers the end of a session on the server by destroying the stream.
   */
  public void finish() {
    // The check and the flag are under the lock, so only the first call proceeds. notifyAll wakes
    // the threads waiting for rendering or volume completion so they see stopped.
    synchronized(this) {
      if (stopped) return;
      stopped = true;
      
      this.notifyAll();
    }
    
    // There is nothing to destroy if no stream was created, or if the server was already given up
    // on.
    if (streamId == -1 || unavailable) return;
    
    try {
      EventManager man = EventManager.getInstance();
      // The log uses the event manager's session if there is one, not this context's sessionId.
      String session = man != null? man.getSessionId() : "KILLED SESSION";
      
      // Kill the stream
      URL url = new URL(urlVolShop + "/destroystream?streamId=" + streamId);
    
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("content-type", "application/json");
      conn.setRequestProperty("content-length", "0");
      conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
      conn.setRequestProperty("cookie", cookieString);
    
      conn.setConnectTimeout(300000);
      conn.setReadTimeout(300000);
      conn.setDoOutput(true);

      OutputStreamWriter wr = new OutputStreamWriter(new DataOutputStream(conn.getOutputStream()));
      // The body is empty. The request is actually sent by getResponseMessage() below.
      wr.flush();
      
      System.out.println("{" + session + "} JSON RSP: Destroy: (" + conn.getResponseMessage()+")");
    } catch (Throwable th) {
      // This is the catch all. Any Throwable during shutdown is logged, and the server is
      // considered unavailable from now on.
      th.printStackTrace();
      // After a failed destroy, the server is treated as unavailable.
      unavailable = true;
    }
  }
  
  /**
   * Synchronizes processing in case where a volume and all of its masks need to be created inside VolumeShop
   * before rendering can take place. This is required because of inter-mask dependencies or, simpler: A renderer
   * which restricts input dependent on several left or right neighbours.
   * 
   * This is equivalent to: notifyRenderingStart(1).
   */
  public void notifyRenderingStart() {
    notifyRenderingStart(1);
  }
  
  /**
   * Notifies that rendering may now take place by a manual counting approach.
   */
  public void notifyRenderingStart(int avail) {
    synchronized (this) {
      // Counts accumulate and are never reset. Once the threshold is crossed, rendering stays
      // possible.
      availVolumes += avail;
      
      // Manual counting needed, rendering possible if all inputs are available
      if (availVolumes < totalVolumes) return; // needs to wait for more resources
      
      // Indicate waiting threads that they may now proceed
      renderingPossible = true;
      this.notifyAll();
    }
  }
  
  /**
   * Waits for the rendering to start.
   */
  public void waitForRenderingStart() {
	// This fast path skips the lock once rendering has been allowed.
	if (renderingPossible) return;
	
    synchronized (this) {
      try {
        // (1) Mean to possibly proceed, (2) Context dies in between, (3) Fallback valve
        while ((!renderingPossible && !stopped)) {
          // The wait is bounded at 60 seconds so that each pass checks the flags again, even
          // without a notification.
          this.wait(60000);
        }
      } catch (InterruptedException e) {
    	// An interrupt ends the wait early without restoring the interrupt flag. The caller then
    	// proceeds as if released.
    	e.printStackTrace();
      }
    }
  }
  
  /**
   * Allows to check if rendering is possible now, without blocking.
   */
  public boolean isRenderingPossible() {
    return renderingPossible;
  }
  
  /**
   * Should be used to indicate that all volume resources are loaded, after the final
   * mask has been uploaded. This counting is done w.r.t. what the context was created
   * for (and thus, w.r.t. to assure with the rendering context mapping).
   * 
   * This is required due to dependencies between individual volume resource uploads
   * and the rendering process. Example: With a neighborhood-based renderer and a
   * time series, the volumes on one context depend on volumes that are held on other
   * contexts. The consequence - if different volumes need to be uploaded depending
   * on completeness - is that all volumes should be uploaded before a stream can provide
   * meaningful output.
   */
  public void notifyVolumeCompleted() {
    notifyVolumeCompleted(1);
  }
  
  /**
   * Notifies that volumes have been completed by a manual counting approach.
   */
  public void notifyVolumeCompleted(int avail) {
    synchronized (this) {
      // This is separate from availVolumes, but compared against the same totalVolumes threshold.
      complVolumes += avail;
      
      // Manual counting needed, complete once all volumes have been counted
      if (complVolumes < totalVolumes) return; // needs to wait for more resources
      
      // Indicate waiting threads that they may now proceed
      volumeComplete = true;
      this.notifyAll();
    }
  }
  
  /**
   * Waits for all volume resources to have been completely uploaded.
   */
  public void waitForVolumeComplete() {
	// Once set, volumeComplete is never cleared, so later calls return at once.
	if (volumeComplete) return;
	
    synchronized (this) {
      try {
        // (1) Mean to possibly proceed, (2) Context dies in between, (3) Fallback valve
        while ((!volumeComplete && !stopped)) {
          this.wait(60000);
        }
      } catch (InterruptedException e) {
    	e.printStackTrace();
      }
    }
  }

  /**
   * Private variable that indicates that rendering may proceed, since all resources have been uploaded.
   */
  private transient boolean renderingPossible;
  
  /**
   * Private variable that indicates that all volume resources have successfully uploaded/cached.
   */
  private transient boolean volumeComplete;
  
  /**
   * Every measure should be regarded with respect to this context and reported to the shared performance
   * instance.
   */
  public void setPerformanceTarget(IPerformanceTarget perf) {
    // A null target turns off all timestamping, including parsing of the set-cookie debug lines.
    this.perf = perf;
  }
}

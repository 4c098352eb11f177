/*
 * Streams an upload body to the server over one HTTP POST run on its own thread. The caller starts
 * the thread, then calls write repeatedly and finally end(). Each write blocks until HttpClient,
 * inside run, hands the entity its output stream through writeTo. writeTo holds the request open
 * until end() or a failed write marks the body finished. When the response arrives, run clears the
 * entity and wakes end(); a failure in run sets stopped, so waiting writers and end() return.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.masks;

import com.dalvelia.event.EventManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;

public class UploadMasksThread extends Thread {
	/** stop flag for waiting writers; set when the upload failed. */
	protected volatile boolean stopped = false;	
	/** url used to connect with. */
	protected String url;
	/** session id. */
	protected String sessionId = EventManager.getInstance().getSessionId();
	/** passes the cookies. */
	protected String cookieString;
	/** set content entity. */
	protected UploadEntity entity;
	
	/**
	 * ctor
	 */
	public UploadMasksThread(String url, String cookieString) {
		setName("ML." + sessionId); 
		this.url = url;
		this.cookieString = cookieString;
		entity = new UploadEntity();
		entity.setContentType("binary/octet-stream");
		entity.setContentEncoding(new BasicHeader(
				"Content-Type", "text/plain;charset=UTF-8"));		
	}
	
	@Override
	public void run() {
		try {
	        HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpPost post = new HttpPost(url);
			post.setHeader("cookie", cookieString);
			post.setEntity(entity);			
			// execute blocks this thread while writeTo streams the body, so it returns only after
			// end() or a failed write has finished the body.
			HttpResponse response = httpclient.execute(post);
			HttpEntity resEntity = response.getEntity();
				
			int code = response.getStatusLine().getStatusCode();
			// A non-200 status is only logged together with the response text; the entity is still
			// cleared below.
			if (code != 200) {
				System.out.println("{" + sessionId + "} "
						+ "VolShopServer returned (" + code + ")");
				InputStream in = resEntity.getContent();

				Reader reader =	new BufferedReader(new InputStreamReader(in, "UTF-8"));
				char[] resBuffer = new char[1024];
                int resRead = 0;
                while ((resRead = reader.read(resBuffer)) != -1) {
                    	System.out.println(new String(resBuffer, 0, resRead));
                }
			}
			// A null entity is the completion signal: end() and UploadMaskHandler.closeStream test
			// it after waiting.
			entity = null;
			synchronized (this) {
				notifyAll();
			}
			System.out.println("{" + sessionId + "} " + "Mask uploader terminated.");
		} catch (Throwable th) {
			th.printStackTrace();
			// The body is not asked for any more: writers and end() stop waiting for it.
			stopped = true;
			synchronized (entity) {
				entity.notifyAll();
			}
			synchronized (this) {
				notifyAll();
			}
		}			
	}
	
	public void write(byte[] content) {
		entity.write(content, 0, content.length);
	}

	public void write(byte[] content, int off, int len) {
		entity.write(content, off, len);
	}
	
	public void end() {
		entity.end();
		synchronized (this) {
			// Waits only while no response has come; a notify from run or the 20 second timeout
			// ends the wait, and an entity still set afterwards means no response.
			if (entity != null && !stopped) {
				try {
					wait(20000);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			if (entity != null) {
				System.out.println("{" + sessionId + "} " + "Mask no response from VolShopServer!");
			}
		}
	}

	public class UploadEntity extends AbstractHttpEntity {
		protected OutputStream chunkedOut;
		protected IOException io;
		protected boolean uplFinished = false;

		public void write(byte[] content, int off, int len) {
			synchronized (this) {
				// Writers block, rechecking every ten minutes, until writeTo publishes the chunked
				// stream or the upload has stopped.
				while (chunkedOut == null && !stopped) {
					try {
						wait(10 * 60000);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			}
			// After a stop, the bytes are dropped without an error.
			if (stopped) {
				synchronized (this) {
					notifyAll(); // wake up thread for flushing
				}
				return;
			}
			try {
				chunkedOut.write(content, off, len);
				chunkedOut.flush();
			} catch (IOException io) {
				// The error is kept for writeTo to rethrow, and marking the body finished releases
				// writeTo from its wait.
				this.io = io;
				synchronized (this) {
					uplFinished = true;
					notifyAll();
				}
			}
		}
		
		public void end() {
			synchronized (this) {
				uplFinished = true;
				notifyAll();
			}
		}
	
		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {			
			return null;
		}
	
		@Override
		public long getContentLength() {
			// An unknown length of -1 makes HttpClient send the HTTP/1.1 body chunked.
			return -1;
		}
	
		@Override
		public boolean isRepeatable() {
			return false;
		}
	
		@Override
		public boolean isStreaming() {
			return true;
		}
	
		@Override
		public void writeTo(OutputStream chunkedOutputStream) throws IOException {
			// The stream is published before the notify, so writers blocked in write see it when
			// they wake.
			chunkedOut = chunkedOutputStream;
			synchronized (this) {
				notifyAll();
			}
			synchronized (this) {
				// Checking the flag first covers an end() that came before writeTo; otherwise the
				// HttpClient thread waits until end() or a failed write.
				if (!uplFinished) {
					try {
						wait();
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			}
			if (io != null) {
				throw io;
			}
			if (chunkedOut != null) {
				chunkedOut.close();
				chunkedOut = null;
			}
		}
	}
}

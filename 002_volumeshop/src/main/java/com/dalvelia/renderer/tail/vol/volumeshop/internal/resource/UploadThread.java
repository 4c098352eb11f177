/*
 * Streams an HTTP POST body from a producer thread to the server on a background thread. The inner
 * entity is created up front, and its writeTo runs on this thread inside HttpClient. writeTo
 * publishes the chunked output stream, then blocks until end() or a failed write. write() blocks
 * until that stream exists. After the response arrives, run() clears the entity and notifies this
 * thread's monitor, which is what end() waits on. finish() sets the stop flag and wakes writers.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.resource;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class UploadThread extends Thread
{
	/**
	 * Set by finish(); after that, a write returns without sending and end() does not wait for the
	 * response.
	 */
	protected boolean stopped = false;

	protected String url;

	protected UploadEntity entity;

	protected boolean useDeflated;
	
	protected String sessionId = EventManager.getInstance().getSessionId();
	
	protected String cookieString;
	
	/**
	 * The entity exists before run() starts, so early writes block until HttpClient asks for the
	 * body.
	 */
	public UploadThread( String url, String cookieString, boolean useDeflated)
	{
		setName("UL."+sessionId);
		
		this.url = url;

		this.useDeflated = useDeflated;
		
		this.cookieString = cookieString;
		
		entity = new UploadEntity();
		entity.setContentType("binary/octet-stream");
		entity.setContentEncoding(new BasicHeader("Content-Type","text/plain;charset=UTF-8"));
	}

	/**
	 * Streaming entity: writeTo blocks until the caller has pushed all data via write() and end().
	 */
	public class UploadEntity extends AbstractHttpEntity
	{
		protected OutputStream chunkedOut;

		protected boolean uplFinished = false;

		protected IOException io;

		public UploadEntity()
		{
		}

		/**
		 * Blocks in ten-minute waits until writeTo has supplied the stream or the thread is
		 * stopped, then writes and flushes so each call goes out at once.
		 */
		public void write( byte[] content, int off, int len )
		{
			synchronized (this)
			{
				// Loop re-checks because a wait can time out or wake spuriously.
				while (chunkedOut == null && !stopped)
					try
					{
						wait(600000L);
					}
					catch (Throwable th)
					{
						th.printStackTrace();
					}
			}
			// When stopped, the data is dropped and other threads waiting on the entity are woken.
			if (stopped)
			{
				synchronized (this)
				{
					notifyAll();
				}
				return;
			}
			try
			{
				chunkedOut.write(content, off, len);
				chunkedOut.flush();
			}
			catch (IOException io)
			{
				// The saved exception is rethrown by writeTo on the HTTP thread, so execute fails
				// and run() takes its catch path.
				this.io = io;
				synchronized (this)
				{
					uplFinished = true;
					notifyAll();
				}
				return;
			}
		}
			
		/**
		 * If writeTo has not started yet, the flush throws and is only printed, but uplFinished is
		 * still set, so a later writeTo skips its wait.
		 */
		public void end()
		{
			try
			{
				chunkedOut.flush();
			}
			catch (Throwable th)
			{
				th.printStackTrace();
			}
			synchronized (this)
			{
				uplFinished = true;
				notifyAll();
			}
		}
		
		@Override
		public InputStream getContent() throws IOException, IllegalStateException { return null; }

		/**
		 * A negative length means unknown, so under HTTP/1.1 the body is sent chunked.
		 */
		@Override
		public long getContentLength() { return -1; }

		@Override
		public boolean isRepeatable() { return false; }

		@Override
		public boolean isStreaming() { return true; }

		@Override
		public void writeTo( OutputStream chunkedOutputStream ) throws IOException
		{
			chunkedOut = chunkedOutputStream;
			synchronized (this)
			{
				notifyAll();
			}
			synchronized (this)
			{
				// Holds the HTTP thread here until end() or a failed write sets uplFinished and
				// notifies.
				if (!uplFinished)
					try
					{
						wait();
					}
					catch (Throwable th)
					{
						th.printStackTrace();
					}
			}
			if (io != null)
				throw io;
			if (chunkedOut != null)
			{
				// Closing ends the request body so the response can be read.
				chunkedOut.close();
				chunkedOut = null;
			}
		}

	}

	/**
	 * Returns once the server has answered or the request failed; in both cases end() waiters are
	 * notified.
	 */
	public void run()
	{
		InputStream in;
		Reader reader;
		char[] resBuffer;
		
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Connect and read timeouts are 60 s each.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpPost post = new HttpPost(url);
			post.setHeader("cookie", cookieString);
			post.setEntity(entity);
			HttpResponse response = httpclient.execute(post);
			HttpEntity resEntity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			// A non-200 status is only logged with its body; no exception reaches the caller.
			if (code != 200)
			{
				System.out.println("{"+sessionId+"} VolShopServer returned ("+code+")");
				in = resEntity.getContent();
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				resBuffer = new char[1024];
				int resRead = 0;
				while ((resRead = reader.read(resBuffer)) != -1)
					System.out.println(new String(resBuffer, 0, resRead));
			}
			// A null entity is the signal end() checks to see that the response has arrived.
			entity = null;
			synchronized (this)
			{
				notifyAll();
			}
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			// The body is not asked for any more: writers and end() stop waiting for it.
			finish();
			synchronized (this)
			{
				notifyAll();
			}
		}
	}

	/**
	 * Blocks until the body stream is open, as described in UploadEntity.write.
	 */
	public void write( byte[] content )
	{
		entity.write(content, 0, content.length);
	}

	public void write( byte[] content, int off, int len )
	{
		entity.write(content, off, len);
	}

	/**
	 * Completes the body, then waits up to 50 s for run() to get the response. The entity check
	 * and the wait share one monitor with run()'s notify, so that signal cannot be missed.
	 */
	public void end()
	{
		entity.end();
		synchronized (this)
		{
			if (entity != null && !stopped)
				try
				{
					wait(50000L);
				}
				catch (Throwable th)
				{
					th.printStackTrace();
				}
			// Still non-null means the wait timed out or the thread was stopped.
			if (entity != null)
				System.out.println("{"+sessionId+"} PushVolume no response from VolShopServer!");
		}
	}

	/**
	 * Reads the field once, because run() can null it concurrently.
	 */
	public void finish()
	{
		stopped = true;
		UploadEntity _entity = entity;
		if (_entity != null)
			synchronized (_entity)
			{
				_entity.notifyAll();
			}
	}

}

/*
 * Runs the receive work for one server stream on its own thread, which starts inside the
 * constructor. The thread passes the shared ReceivingRendition, the buffer target and the stream
 * to ServerContext.receiveRendition. disconnect, called from another thread, sets quit and closes
 * the input stream under the rec lock.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import com.dalvelia.event.EventManager;

import java.io.IOException;

public class RenderThread implements Runnable {
	private volatile Thread thread = null;
	
	protected ReceivingRendition rec = new ReceivingRendition();
	protected IUpdatableBuffer framework;
	protected ServerContext comm;
	protected ServerStream stream;

	public RenderThread(IUpdatableBuffer framework, ServerContext comm, ServerStream stream) {
		this.framework = framework;
		this.comm = comm;
		this.stream = stream;
		// The stream gets rec before the thread starts, so both sides use the same object from the
		// first read.
		stream.setRec(rec);
		
		thread = new Thread(this,"RT."+EventManager.getInstance().getSessionId()+"."+stream.getStreamName());
		thread.start();
	}
	
	public void disconnect() {
		try {
			synchronized(rec) {
				rec.quit = true;
				// Close errors are ignored; quit is already set and in is cleared only if close
				// succeeds.
				if (rec.in != null) rec.in.close();
				rec.in = null;
			}
		} catch (IOException e) {
		}		
	}

	@Override
	public void run() {
		try {
			comm.receiveRendition(rec, framework, stream);
			thread = null;
			System.out.println("{" + comm.sessionId + "}  [" + comm.getStreamId() + "] Terminated.");
		} catch (VolumeShopException ve) {
			// A VolumeShopException ends the thread with a log line, and the thread field stays
			// set.
			System.out.println("{" + comm.sessionId + "}  [666] Terminated due to unavailable volumeshop server.");			
		}
	}
}

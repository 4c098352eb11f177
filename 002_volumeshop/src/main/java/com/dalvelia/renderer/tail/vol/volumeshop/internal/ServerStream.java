/*
 * Queues commands for one named stream, turns them into numbered JSON control messages and sends
 * them through the shared ServerContext. Render and control threads coordinate through monitor
 * waits on this object, which block until the view size is set, the view stream is called or a
 * rendition arrives. flush holds the stream lock while sending, but addCommand only takes the
 * queue lock, so commands can still be queued during a send. disconnect sets the stopped flag and
 * wakes every waiter.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.IVolShopCommand;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.RepaintCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf.TFCmdResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerStream
{

	protected ServerContext context;
	protected String streamName;

	/**
	 * Each sent JSON object takes the next value, so ids keep rising across flushes and are never
	 * reset.
	 */
	protected int transactionId=0;


	protected ReceivingRendition rec;

	protected RenderThread thread;
	protected boolean stopped = false;
	protected boolean suppressRendering;

	protected TFCmdResolver res=new TFCmdResolver();


	/**
	 * This constructor leaves rec null until setRec is called; the other one leaves thread null,
	 * which disconnect checks for.
	 */
	public ServerStream(ServerContext context, String streamName, IUpdatableBuffer viewBuffer) {
		this.context=context;
		this.streamName=streamName;
		this.thread=new RenderThread(viewBuffer, context, this);
	}

	public ServerStream(ServerContext context, String streamName) {
		this.context=context;
		this.streamName=streamName;
		this.rec=new ReceivingRendition();
	}


	public TFCmdResolver getResolver() {
		return res;
	}

	public boolean getRendition(IUpdatableBuffer viewBuffer) {
		try {
			context.receiveOneRendition(rec, viewBuffer, this);
		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		}
		return true;
	}


	public void setRec(ReceivingRendition rec) {
		this.rec=rec;
	}


	public void setSuppress(boolean suppress) {
		this.suppressRendering = suppress;
	}



	public ServerContext getContext() {
		return context;
	}

	public String getStreamName() {
		return streamName;
	}

	public void notifyRenderingStart() {
		context.notifyRenderingStart();
	}

	public void notifyVolumeCompleted() {
		context.notifyVolumeCompleted();
	}

	public boolean isRenderingPossible() {
		return context.isRenderingPossible();
	}

	public void triggerCachedLoad(String volKey) {
		context.triggerCachedLoad(volKey);
		context.notifyVolumeCompleted(Integer.MAX_VALUE);
		context.notifyRenderingStart(Integer.MAX_VALUE);
	}


	protected List<IVolShopCommand> pendingCommands = new ArrayList<IVolShopCommand>();
	public void addCommand(IVolShopCommand prop) {
		addCommand(prop, false);
	}
	public void addCommand(IVolShopCommand prop, boolean bypass) {
		// While rendering is suppressed, a command without bypass is dropped, not queued for
		// later.
		if (!bypass && suppressRendering) return;
		synchronized (pendingCommands) {
			pendingCommands.add(prop);
		}
	}

	public boolean flushAndWaitForRendition() {
		if (!flush()) {
			return false;
		}
		return waitForRendition();
	}

	public boolean flush() {
		return flush(true);
	}
	public boolean flushUnSynced() {
		return flush(false);
	}
	/**
	 * A single JSON is sent as a bare object and several as an array. For example, two commands
	 * yielding three objects get ids n, n+1 and n+2 and go out as one array. It returns false when
	 * nothing is queued or nothing was produced, and true once a send was tried, even if the
	 * server was unreachable.
	 */
	public synchronized boolean flush(boolean sync) {
		JSONArray sendingProperties=new JSONArray();
		String controlString;
		synchronized (pendingCommands) {
			if (pendingCommands.isEmpty()) return false;
			try {
				for (int i=0;i<pendingCommands.size();i++) {
					List<JSONObject> jsons=pendingCommands.get(i).getJSONs(streamName);
					for (int j=0;j<jsons.size();j++) {
						JSONObject json=jsons.get(j);
						json.put("id", transactionId++);
						sendingProperties.put(json);
					}
				}

			} catch (Throwable th) {
				th.printStackTrace();
			}

			// The queue is cleared after a failed conversion too, and any objects gathered before
			// the failure are still sent.
			pendingCommands.clear();
			if (sendingProperties.length()==0) return false;
			if (sendingProperties.length()==1) {
				controlString=sendingProperties.get(0).toString();
			} else {
				controlString=sendingProperties.toString();
			}
		}
		try {
			this.sendControl(controlString, sync);

		} catch (VolumeShopException ve) {
			System.out.println("{"+EventManager.getInstance().getSessionId()+"} Volumeshop server not reachable");
		}
		return true;
	}




	/**
	 * When checkViewStream is set, this blocks until the view stream is called; once stopped it
	 * sends nothing and returns "STOPPED".
	 */
	protected String sendControl(String controlString, boolean checkViewStream) throws VolumeShopException {
		if (checkViewStream) {
			waitForViewStreamCalled();
		}
		if (isStopped()) {
			return "STOPPED";
		}
		return context.sendControl(controlString);
	}



	//true, if it ever has been set
	boolean sizeSet = false;

	public synchronized void notifySizeSet() {
		sizeSet=true;
		this.notifyAll();
	}
	/**
	 * Call in each render-thread in order to create a synchronization.
	 * Blocks until the size has been set or the stream is stopped.
	 */
	public void waitForSizeSet() {
		// sizeSet is never reset, so this check skips the lock after the first notifySizeSet.
		if (sizeSet) return;
		synchronized (this) {
			while (!sizeSet && !isStopped()) {
				try {
					this.wait();
				}catch (Throwable th) {}
			}
		}
	}
	public boolean isSizeSet() {
		return this.sizeSet;
	}


	boolean viewStreamCalled = false;
	public synchronized void notifyViewStreamCalled() {
		viewStreamCalled=true;
		this.notifyAll();
	}

	protected void waitForViewStreamCalled() {
		if (viewStreamCalled) return;
		synchronized (this) {
			while (!viewStreamCalled && !isStopped()) {
				try {
					// The 60 s timeout only rechecks the loop, so this returns only once the view
					// stream is called or the stream is stopped.
					wait(60000);
				}catch (Throwable th) {}
			}
		}
	}



	public boolean renditionAvailable = false;
	protected int renditionTimedOut = 5;
	public synchronized void notifyRendition() {
		renditionAvailable = true;
		this.renditionTimedOut=5;
		this.notifyAll();
	}


	/**
	 * Consumes the rendition flag and waits at most once, for up to 1 s. Each wait longer than 990
	 * ms counts as a timeout. The counter starts at 5 and is reset by notifyRendition, so five
	 * timeouts are logged and the sixth, at 0, closes the input stream, clears viewStreamCalled
	 * and flushes a repaint. After that the counter goes negative, so it does not fire again until
	 * a rendition resets it.
	 */
	public synchronized boolean waitForRendition() {
		if (renditionAvailable) {
			renditionAvailable = false;
			return true;
		}
		if (isStopped()) return false;
		try {
			long time = System.currentTimeMillis();
			this.wait(1000);
			time = System.currentTimeMillis() - time;

			if (isStopped()) return false;

			if (time>990) {
				System.out.println("{"+this.context.sessionId+"} Rendition timed out (1s) "+this.getStreamName()+" retries: "+renditionTimedOut);

				if (renditionTimedOut == 0) {
					System.out.println("{"+this.context.sessionId+"} Detected disconnect. Closing viewstream! "+this.getStreamName());
					try {
						this.viewStreamCalled=false;
						if(rec.in!=null) rec.in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					this.addCommand(new RepaintCmd());
					this.flush();
				}
				renditionTimedOut--;
			}

			boolean ret=renditionAvailable;
			renditionAvailable = false;
			return ret;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Either this stream or the whole context being stopped ends every wait loop.
	 */
	public boolean isStopped() {return stopped||context.stopped;}

	public void disconnect() {
		stopped=true;
		synchronized (ServerStream.this) {
			// Wakes the threads in waitForSizeSet, waitForViewStreamCalled and waitForRendition so
			// they see the stopped state.
			ServerStream.this.notifyAll();
		}
		if (thread!=null) {
			thread.disconnect();
		}
	}

}

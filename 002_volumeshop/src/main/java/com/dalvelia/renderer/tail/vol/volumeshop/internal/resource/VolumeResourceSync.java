/*
 * Gate shared by handlers of one base volume. The first waitForCacheCheck passes and marks an
 * upload in progress. Later calls wait until a notify method or finish() marks it completed.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.resource;

public class VolumeResourceSync
{
	private boolean uploadInProgress = false, uploadCompleted = false;
	
	public VolumeResourceSync()
	{
	}
	
	public synchronized void waitForCacheCheck()
	{
		if (!uploadInProgress)
		{
			uploadInProgress = true;
			return;
		}
		if (!uploadCompleted)
		{
			try
			{
				// A single timed wait: callers go on after 60 s even without a signal.
				wait(60000L);
			}
			catch (Throwable e)
			{
			}
		}
	}

	public synchronized void notifyAlreadyCached()
	{
		uploadCompleted = true;
		notifyAll();
	}
	
	public synchronized void notifyUploadFinished()
	{
		uploadCompleted = true;
		notifyAll();
	}
	
	public synchronized void finish()
	{
		uploadCompleted = true;
		notifyAll();
	}
}

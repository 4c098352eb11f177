package com.dalvelia.renderer.tail.vol.volumeshop.internal;

public class VolumeShopCacheLogic
{

	protected boolean cachingEnabled;
	protected int countDown; //do caching, if countdown reaches 0
	protected int channels; //number of channels with unique permanent id
	/**
	 * Caching begins once doCache has been called with true channels times.
	 */
	public VolumeShopCacheLogic(int channels) {
		this.countDown=channels;
		this.channels=channels;
		channelTurns = new int[channels];
		// Each channel starts one turn ahead of its predecessor, e.g. 0,1,2 for three channels.
		for (int i=0;i<channelTurns.length;i++) channelTurns[i]=i;
	}

	public void setCachingEnabled(boolean cachingEnabled) {
		this.cachingEnabled=cachingEnabled;
	}

	public synchronized boolean doCache(boolean cacheChannel) {
		if (!cachingEnabled) return false;
		if (cacheChannel) {
			countDown--;
		}
		if (countDown==0) return true;
		if (countDown < 0) System.out.println("ERROR: Cache countdown below 0");
		return false;
	}

	protected Object sync=new Object();
	protected int[] channelTurns;

	/**
	 * Make sure, that a thread with channel X waits until the preceding channel has reached the same state, then it can proceed.
	 * If a thread waits for 100s, just proceed.
	 * @param channel
	 */
	public void orderingWait(int channel) {
		if (channels==1) return; //return quickly if only one channel
		int myTurn = channelTurns[channel];
		int maxItr = 10;

		// Channel 0 waits on the last channel; a predecessor marked completed (MAX_VALUE) never
		// blocks. At most 10 waits of 10 s, about 100 s. The turns are read and written under the
		// lock that orderingDone notifies with, so no notify is lost.
		synchronized (sync) {
			while (channelTurns[(channel+channels-1)%channels] < myTurn && maxItr>0) {
				try {
					sync.wait(10000);
				}catch (Throwable th) {
				}
				maxItr--;
			}
		}
	}

	public void orderingDone(int channel, boolean completed) {
		if (channels==1) return; //return quickly if only one channel
		synchronized (sync) {
			if (completed) channelTurns[channel]=Integer.MAX_VALUE;
			else channelTurns[channel]++;
			sync.notifyAll();
		}
	}



}

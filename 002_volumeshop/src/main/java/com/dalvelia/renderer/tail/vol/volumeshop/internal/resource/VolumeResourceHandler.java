/*
 * Handles upload events for one volume on a stream. The first successBrick or successVolume event
 * creates the volume resource. Each brick event sends the bricks visible under the transfer
 * function. When the resource reports it, a delayed background fullUpload event sends everything
 * and marks the stream complete. A VolumeResourceSync stored as the "resourceSync" add-on of the
 * base volume makes handlers that share that volume wait for the first upload before they query
 * the cache.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.resource;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerContext;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VisibleBricks;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopCacheLogic;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopException;
import com.dalvelia.renderer.vol.IVolume;

import java.util.BitSet;

import javax.vecmath.Matrix4d;

import org.json.JSONObject;

public class VolumeResourceHandler implements IEventHandler
{
	/**
	 * Event ids are resolved once, by name, when the class loads.
	 */
	protected static final int eventSuccessVolume = EventManager.getEventId("successVolume");
	
	protected static final int eventSuccessBrick = EventManager.getEventId("successBrick");
	
	protected static final int eventFullUpload = EventManager.getEventId("fullUpload");
	
	protected boolean stopped = false;
	
	protected VisibleBricks visBricks = new VisibleBricks();
	
	protected IVolumeResource volumeResource;
	
	/**
	 * Registered provider; it is unregistered and cleared on the first successVolume, so repeats
	 * are ignored.
	 */
	protected IEventHandlerProvider<VolumeResourceHandler> prov = EventManager.createEventHandlerProvider(this);
	
	protected ServerStream primary;
	
	protected static final int NoCache = 0;
	
	protected static final int CacheInSession = 1;
	
	protected static final int CacheGlobal = 2;
	
	/**
	 * Only NoCache changes behaviour here; the other policies are treated alike.
	 */
	protected int cachePolicy = CacheInSession;
	
	/**
	 * Set by setAlreadyCached; only then does triggerCachedLoad forward to the stream.
	 */
	protected boolean isCached = false;
	
	protected int channel;
	
	protected String volKey;
	
	protected IVolume volBase;
	
	protected Matrix4d ref2reg;
	
	protected VolumeShopCacheLogic cacheLogic;
	
	protected String processing;
	
	public VolumeResourceHandler( ServerStream primary, int channel, String volKey, VolumeShopCacheLogic cacheLogic, IVolume volBase, String processing)
	{
		this.primary = primary;
		this.channel = channel;
		this.volKey = volKey;
		this.volBase = volBase;
		this.cacheLogic = cacheLogic;
		this.processing = processing;
		cacheLogic.setCachingEnabled(cachePolicy != NoCache);
	}
	
	/**
	 * Inverts the passed matrix in place, so the caller's object changes too; the inverse is
	 * passed on at resource creation.
	 */
	public void setRegistration( Matrix4d ref2reg)
	{
		ref2reg.invert();
		this.ref2reg = ref2reg;
	}
	
	/**
	 * Example: streams A and B share volBase. A creates the sync and returns from the wait at
	 * once, misses the cache and uploads. B waits up to 60 s until A's upload or cache
	 * confirmation releases it, then queries the cache.
	 */
	public boolean isCached( ServerContext comm)
	{
		VolumeResourceSync sync = null;
		// The lock on volBase makes the lookup and creation atomic, so all handlers of one base
		// volume share one sync.
		synchronized (volBase)
		{
			sync = (VolumeResourceSync)volBase.getAddOn("resourceSync");
			if (sync == null)
				volBase.putAddOn("resourceSync", sync = new VolumeResourceSync());
		}
		sync.waitForCacheCheck();
		if (cachePolicy == NoCache)
			return false;
		return comm.isCached(volKey);
	}
	
	/**
	 * Removes the sync so the next check starts fresh, and releases waiting handlers.
	 */
	public void setAlreadyCached()
	{
		isCached = true;
		VolumeResourceSync sync = null;
		synchronized (volBase)
		{
			sync = (VolumeResourceSync)volBase.getAddOn("resourceSync");
			volBase.putAddOn("resourceSync", null);
		}
		if (sync != null)
			sync.notifyAlreadyCached();
	}
	
	public void triggerCachedLoad( String volKey )
	{
		if (isCached)
			primary.triggerCachedLoad( volKey );
	}
	
	public IEventHandlerProvider<VolumeResourceHandler> getEventHandlerProvider()
	{
		return prov;
	}
	
	public boolean setDefaultTF( JSONObject tf)
	{
		return visBricks.setVisibility(tf);
	}
	
	@Override
	public void handleEvent( IEvent event, IUndoInfo undo, IResultInfo result )
	{
		// Other event ids are ignored.
		if (event.getEventId() == eventSuccessVolume)
			handleSuccessVolume((IVolume)event.getPayload());
		else
		if (event.getEventId() == eventSuccessBrick)
			handleSuccessBrick((IVolume)event.getPayload());
		else
		if (event.getEventId() == eventFullUpload)
			handleFullUpload();
	}
	
	protected void handleSuccessVolume( IVolume vol )
	{
		synchronized (this)
		{
			if (prov == null)
				return;
			EventManager.getInstance().unregister(prov);
			prov = null;
		}
		// Resource creation is serialized on the factory instance, so a handler creates at most
		// one resource, and stopped is checked again after a concurrent finish().
		synchronized (VolumeResourceFactory.getInstance())
		{
			if (volumeResource == null && !stopped)
				try
				{
					volumeResource = primary.getContext().createVolumeResource(vol, cacheLogic, channel, volKey, ref2reg, volBase, processing);
				}
				catch (VolumeShopException e)
				{
					System.out.println("{"+EventManager.getInstance().getSessionId()+"} VolumeShopException: no volume upload (success).");
					return;
				}
			if (stopped)
				return;
		}
		volumeResource.volumeFinished(primary);
	}
	
	protected void handleSuccessBrick( IVolume vol )
	{
		synchronized (VolumeResourceFactory.getInstance())
		{
			if (volumeResource == null && !stopped)
				try
				{
					volumeResource = primary.getContext().createVolumeResource(vol, cacheLogic, channel, volKey, ref2reg, volBase, processing);
				}
				catch (VolumeShopException e)
				{
					System.out.println("{"+EventManager.getInstance().getSessionId()+"} VolumeShopException: no volume upload (brick).");
					return;
				}
			if (stopped)
				return;
		}
		// Visibility comes from the transfer function given to setDefaultTF.
		visBricks.setVolume(vol);
		BitSet visibleBricks = visBricks.getVisibleBricks();
		if (volumeResource.handleBricksRequired(primary, visibleBricks))
		{
			// Sent to a fresh provider at background priority, so it is delivered after the
			// current work.
			IEvent e = EventManager.getInstance().createEvent(eventFullUpload);
			e.setDestination(EventManager.createEventHandlerProvider(this), null);
			e.setPriority(EventPriority.Bkgnd);
			e.sendAsync();
		}
	}

	/**
	 * Sleeps one second, then requests all bricks with a null set, marks the stream complete and
	 * releases handlers waiting on the shared sync.
	 */
	protected void handleFullUpload()
	{
		try
		{
			Thread.sleep(1000);
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
		if (stopped)
			return;
		volumeResource.handleBricksRequired(primary, null);
		primary.notifyVolumeCompleted();
		VolumeResourceSync sync = null;
		synchronized (volBase)
		{
			sync = (VolumeResourceSync)volBase.getAddOn("resourceSync");
			volBase.putAddOn("resourceSync", null);
		}
		if (sync != null)
			sync.notifyUploadFinished();
	}
	
	public void finish()
	{
		stopped = true;
		IVolumeResource res = volumeResource;
		if (res != null)
		{
			res.finish();
			volumeResource = null;
		}
		// Wakes handlers blocked in isCached so they don't wait out the full 60 s.
		VolumeResourceSync sync = (VolumeResourceSync)volBase.getAddOn("resourceSync");
		if (sync != null)
			sync.finish();
	}
	
	@Override
	public void handleUndoEvent( IEvent event, IUndoInfo undo, IResultInfo result ) {}

	protected IDiscardControl discard = EventManager.createDiscardControl();
	
	@Override
	public IDiscardControl provideAccessControl()
	{
		return discard;
	}

}

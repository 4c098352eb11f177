/*
 * Tracks upload progress for one volume by listening to brick, volume and upload events on the
 * volume's event paths. It keeps two fractions, one for preparation and one for upload. After each
 * relevant event it sends itself asynchronously as a high-priority progress update to the
 * registered observers. activate and deactivate register or drop its handler, and both do nothing
 * when called twice.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import com.dalvelia.common.progress.IProgressInfo;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.event.util.EventHandlerProviderContainer;
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;

import java.util.HashSet;
import java.util.Set;

public class VolumeShopProgressInfo implements IProgressInfo, IEventHandler
{

	protected static final int eventCreateBrickedVolume=EventManager.getEventId("createBrickedVolume");
	protected static final int eventSuccessBrick=EventManager.getEventId("successBrick");
	protected static final int eventSuccessVolume=EventManager.getEventId("successVolume");
	protected static final int eventDataUpload=EventManager.getEventId("dataUpload");
	protected static final int eventUpdateProgress=EventManager.getEventId("updateProgress");

	protected IVolume vol;
	protected IBrickIterator brickItr;

	protected IEventHandlerProvider<VolumeShopProgressInfo> prov;
	protected EventHandlerProviderContainer observers;

	protected double fractionVolumePreparation=0;
	protected double fractionDataUpload=0;

	protected String messageProgress="";


	protected EventManager man;

	public VolumeShopProgressInfo(IVolume vol) {
		this.observers=new EventHandlerProviderContainer();
		this.vol=vol;
		this.man=EventManager.getInstance();
	}

	@Override
	public synchronized void activate() {
		if (prov!=null) return;
		final Set<String> paths = new HashSet<String>();
		paths.add(vol.getEventPath());
		paths.add("info." + vol.getEventPath());
		prov=EventManager.createEventHandlerProvider(this);
		// Events are received under both the plain event path and its "info." form.
		man.register(prov,paths);
	}

	@Override
	public synchronized void deactivate() {
		if (prov==null) return;
		man.unregister(prov);
		prov=null;
	}

	@Override
	public void registerObserver(IEventHandler observer) {
		observers.add(observer);
	}

	/**
	 * The overall fraction is 0.25 plus 0.375 times the sum of both fractions, giving a range of
	 * 0.25 to 1.0. For example, a preparation of 1 and an upload of 0.5 give 0.25 + 1.5·0.375 =
	 * 0.8125.
	 */
	@Override
	public double getFraction() {
		//scale to the range 25% to 100%
		return (.25+(fractionVolumePreparation+fractionDataUpload)*.5*.75);
	}


	@Override
	public String getMessage() {
		return messageProgress;
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		boolean sendNotification=false;
		if (event.getEventId()==eventCreateBrickedVolume) {
			// The brick iterator is fetched on the first brick event and cached.
			if (brickItr==null) {
				brickItr = vol.getBrickIterator();
			}
			// This is the share of available bricks. For example, 12 of 4·4·3 = 48 bricks gives
			// 0.25.
			fractionVolumePreparation=1.0*brickItr.getAvailability().cardinality()/
					(brickItr.getXBricks()*brickItr.getYBricks()*brickItr.getZBricks());
			sendNotification=true;
		} else if (event.getEventId()==eventSuccessBrick) {
			if (brickItr==null) {
				brickItr = vol.getBrickIterator();
			}
			fractionVolumePreparation=1.0*brickItr.getAvailability().cardinality()/
				(brickItr.getXBricks()*brickItr.getYBricks()*brickItr.getZBricks());
			sendNotification=true;
		} else if (event.getEventId()==eventSuccessVolume) {
			fractionVolumePreparation=1;
			messageProgress = "Finished";
			sendNotification=true;
		} else if (event.getEventId()==eventDataUpload) {
			// The payload must be a Double holding the upload fraction.
			fractionDataUpload=(Double) event.getPayload();
			messageProgress = "Uploading Data";
			sendNotification=true;
		}
		// Events with any other id, including the progress update itself, send nothing.
		if (sendNotification) {
			sendNotification();
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo,
			IResultInfo result) {

	}


	protected IDiscardControl discard = EventManager.createDiscardControl();

	@Override
	public IDiscardControl provideAccessControl() {
		return discard;
	}


	protected void sendNotification() {
		IEvent update = EventManager.getInstance().createEvent(eventUpdateProgress);
		update.setPriority(EventPriority.High);
		// Marked as progress discard info, so that queued progress updates can be handled as
		// discardable.
		update.setDiscardInfo(EventDiscardInfo.Progress);
		update.setPayload(this);
		update.setDestination(observers, null);
		update.sendAsync();
	}



}

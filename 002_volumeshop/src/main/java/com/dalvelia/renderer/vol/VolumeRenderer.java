package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.ImageSetHandlers;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.cropping.CroppingBox;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of volume renderers: pipeline wiring, view state, generic events (transfer functions,
 * registered interactions) and the tickets that decide between a fresh and a cached paint.
 * A pixel or meta ticket changes whenever what a paint would deliver changes; the update tickets
 * are those of the last paint.
 *
 * @param <S> type of the state
 */
public abstract class VolumeRenderer<S extends RendererStateVolume> implements IDownstream, IRendererStateProvider {

	protected static final int eventLiveSync = EventManager.getEventId("liveSync");
	protected static final int eventParamsTF = EventManager.getEventId("tfParams");

	protected EventManager man;
	protected IUpstream before;
	protected S state;
	protected IVolume vol;
	protected TrafoStack tStack;
	protected ImageSetHandlers hans;
	protected InteractionHandlerManager ihMan = new InteractionHandlerManager();
	protected int dsNumber;
	protected int index;
	protected boolean represent;
	protected boolean visible = true;
	/** Presentation states and other instances without pixels, applied once at the first size. */
	protected List<IInstance> nonPixelInstances;
	protected int[] minMax;
	protected RenderingContent lastRendition;
	protected int ticketPixBRendered;
	protected int ticketPixFRendered;
	protected int ticketMetaRendered;
	/** Raised by changes of the meta data that the parts of the meta ticket do not see. */
	protected int ticketMeta;
	protected JSONObject uiInfo;

	/**
	 * @param params optional "dsNr" (Integer), "index" (Integer), "represent" (Boolean), "uiInfo"
	 *          (JSONObject) and "nonPixelInstances" (List of IInstance)
	 * @param state the state, owned by this renderer from now on
	 */
	@SuppressWarnings("unchecked")
	public VolumeRenderer(Map<String, Object> params, S state) {
		// The state is kept, not copied; the caller must not share it with another renderer.
		this.state = state;
		// Lets setCroppingBox of the state reach updateCroppingBox of this renderer.
		state.setRendererProvider(this);
		// A value of a type other than Integer throws ClassCastException.
		dsNumber = (Integer)params.getOrDefault("dsNr", 0);
		index = (Integer)params.getOrDefault("index", 0);
		// Anything but Boolean.TRUE, null included, means false.
		represent = Boolean.TRUE.equals(params.get("represent"));
		uiInfo = (JSONObject)params.get("uiInfo");
		nonPixelInstances = (List<IInstance>)params.get("nonPixelInstances");
	}

	public void set(IUpstream before) {
		this.before = before;
	}

	/**
	 * Completes the start once the subclass has set vol, tStack and hans: the cropping box covers
	 * the volume, and the renderer asks for its first paint.
	 */
	protected void initAsync() {
		// Built from vol, so vol must be set; reset and blending need this box to exist.
		state.croppingBox = new CroppingBox(vol);
		updateRequest();
	}

	public void finish() {
		if (hans != null)
			hans.finish();
	}

	/**
	 * Back to the default view and the whole volume.
	 */
	public void reset() {
		// Renderers synchronize on the stack, so the reset cannot interleave with a paint reading
		// the matrices.
		synchronized (tStack) {
			tStack.reset();
		}
		state.getCroppingBox().reset();
		// The stack reset raises its own ticket; this one covers the cropping box reset.
		ticketMeta++;
	}

	/**
	 * A "tfParams" event (payload: a full transfer function) goes to applyTransferFunction, an
	 * action registered with the InteractionHandlerManager to its handler; then a repaint is
	 * requested if needed.
	 */
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventParamsTF) {
			applyTransferFunction((JSONObject)event.getPayload(), event.getDiscardInfo());
			updateRequest();
			// Transfer functions never reach the interaction handlers.
			return;
		}
		IInteractionHandler ih = ihMan.getEventInteraction(this, event);
		// Only Update.Single asks for a repaint; other results leave it to later events.
		if (ih != null && ih.handleEvent(event, undo, result) == IInteractionHandler.Update.Single)
			updateRequest();
	}

	/**
	 * Takes an incoming transfer function: raises the meta ticket. The subclass puts its params
	 * into the state (setTf, or adjustTf while di is Progress).
	 */
	protected void applyTransferFunction(JSONObject tf, EventDiscardInfo di) {
		// Subclasses call this so that the meta ticket moves even when the pixels stay.
		ticketMeta++;
	}

	/**
	 * Asks the upstream to repaint when the state differs from the last paint.
	 */
	public void updateRequest() {
		// A repaint is asked for only when a ticket moved since the last paint, so repeated
		// requests without a change reach no further.
		if (getStatePixTicket() != getUpdatePixTicket() || getStateMetaTicket() != getUpdateMetaTicket())
			before.updateRequest();
	}

	/**
	 * Hands a changed cropping box to the rendering.
	 */
	public abstract void updateCroppingBox(CroppingBox croppingBox);

	/**
	 * @return ticket of the rendition itself, negative while nothing can be rendered
	 */
	public abstract int getStatePixBTicket();

	/**
	 * @return the rendition's ticket plus the image-set handlers' pixel tickets
	 */
	public int getStatePixTicket() {
		int t = getStatePixBTicket();
		// A negative rendition ticket is passed on unchanged, so adding handler tickets cannot
		// make it look renderable.
		return t < 0 || hans == null ? t : t + hans.getStatePixTicket();
	}

	public int getStateMetaTicket() {
		// A sum of tickets, so a change of any part changes it; missing parts count as 0.
		return ticketMeta + (tStack == null ? 0 : tStack.getPixelTicket()) + (hans == null ? 0 : hans.getStateMetaTicket());
	}

	public int getUpdatePixTicket() {
		return ticketPixBRendered;
	}

	public int getUpdateMetaTicket() {
		return ticketMetaRendered;
	}

	public RendererState getRendererState() {
		return state;
	}

	public String getRendererId() {
		// Needs set() to have been called first.
		return before.getRendererId();
	}

	public String getChannel() {
		return before.getChannel();
	}

	public int getIndex() {
		return index;
	}

	public int getDisplaySetNr() {
		return dsNumber;
	}

	public boolean isRepresent() {
		return represent;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the primary volume, whose values the transfer functions span
	 */
	public IVolume getInstance() {
		return vol;
	}

	public IVolume getVolume() {
		return vol;
	}

	public TrafoStack getTrafoStack() {
		return tStack;
	}
}

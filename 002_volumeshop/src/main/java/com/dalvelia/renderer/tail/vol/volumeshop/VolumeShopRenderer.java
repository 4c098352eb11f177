/*
 * Drives a remote volume renderer as one stage of a rendering pipeline. It turns viewer state into
 * commands queued on a primary server stream: view and projection matrices, transfer functions,
 * cropping, background and hybrid weight. Finished JPEG frames come back through updateBuffer.
 * initAsync runs once and takes the volumes, handlers, transformation stack and streams out of the
 * VolumeShopInit object. Transfer function, cropping, hybrid, background and frame arrivals each
 * raise a counter, and getStatePixBTicket sums them so that paint can choose between converting a
 * new frame and reusing the cached rendition. Secondary captures go through a second stream that
 * is created on first use, with missing parameters filled from the live state.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.IFrameableProvider;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IPerformanceHook;
import com.dalvelia.renderer.IPerformanceTarget;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.ImageSetHandlers;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.NothingToLoadSync;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.Warning;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.IUpdatableBuffer;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerContext;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopFrameable;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.BackgroundColorCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.CroppingBoxCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.HybridWeightCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.MatrixProperty;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.SizeProperty;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.TFCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.UseCroppingBox;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.fusion.VolumeShopFusion;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.init.VolumeShopInit;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.livesync.LiveSyncVisualizerDVR;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.masks.AvailableMaskHandler;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.picking.PickingHandlerDVR;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.resource.VolumeResourceHandler;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.sc.OfflineImageBuffer;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.sc.SecondaryCapture;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.sc.SecondaryReCapture;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.trafo.IPickingSource;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoState;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.ScaleTo16Bit;
import com.dalvelia.renderer.vol.VolumeRenderer;
import com.dalvelia.renderer.vol.cropping.CroppingBox;
import com.dalvelia.thirdparty.json.JSONUtil;
import com.dalvelia.utils.IntHashtable;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Concrete subclasses supply convert and convertCached; everything else (state tracking, command
 * queueing, capture setup) lives here.
 */
public abstract class VolumeShopRenderer extends VolumeRenderer<RendererStateVolumeShop> implements IDownstream, IUpdatableBuffer, IFrameableProvider, IPerformanceHook, IPickingSource {

    /**
     * Event ids are resolved once by name; handleEvent compares incoming event ids against these
     * values.
     */
    protected static final int eventInit = EventManager.getEventId("initRenderer");
    protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
    protected static final int eventSecondaryCapturePossible = EventManager.getEventId("secondaryCapturePossible");
    protected static final int eventContentDrop = EventManager.getEventId("contentDrop");
    protected static final int eventSuppressPrimaryRendering = EventManager.getEventId("suppressPrimaryRendering");

    /**
     * paint sends these two events as persistent asynchronous events to the destination "info."
     * plus the upstream renderer id.
     */
    protected static final int eventRenditionStarted = EventManager.getEventId("renditionStarted");
    protected static final int eventRenditionDone = EventManager.getEventId("renditionDone");

    /**
     * Set by setSize; a zero width or height makes updateBuffer reject the incoming frame, and
     * secondary captures use it as their default size.
     */
    protected int width;

    protected int height;

    /**
     * Comes from init; it creates the secondary stream, answers secondaryCapturePossible and is
     * finished first in finish.
     */
    protected ServerContext comm;

    /**
     * Interactive stream that receives every view command; most methods dereference it and so need
     * initAsync to have run.
     */
    protected ServerStream primary;

    /**
     * Stays null until the first secondary capture creates it under the lock on comm.
     */
    protected ServerStream secondary;

    /**
     * Raised once per valid frame received and added into the pixel ticket sum, so each new frame
     * changes that sum.
     */
    protected int ticketRendition = 0;

    protected VolumeResourceHandler volHandler;

    /**
     * Superimposed volume, or null; updateTf then treats channel 0 as the single channel -1.
     */
    protected IVolume volSup;

    protected VolumeResourceHandler volHandlerSup;

    /**
     * Transfer function exactly as received; the Scaled twin below is the clone with positions
     * expanded by expandTf, and it is what gets sent.
     */
    protected JSONObject currentTf;

    protected JSONObject currentTfScaled;

    protected JSONObject currentTfSup;

    protected JSONObject currentTfSupScaled;

    /**
     * When true, updateTf shows a warning while the transfer function has no filtering and hides
     * it once filtering is present.
     */
    protected boolean processedVol;

    /**
     * Remembers whether the warning is showing, so it is shown or hidden only on a change.
     */
    protected boolean processedVolWarning;

    /**
     * Starts at -1 so getStatePixBTicket returns -1 until the first updateTf raises it to 0.
     */
    protected int currentTfTicket = -1;

    /**
     * These counters are only ever incremented, each by its own setter, and feed the pixel ticket
     * sum.
     */
    protected int currentCroppingTicket = 0;

    protected int currentHybridTicket = 0;

    protected int currentBgndTicket = 0;

    /**
     * Initialized in initAsync; it is given the mask transfer functions, size notifications and
     * events, and it supplies the masks for captures.
     */
    protected AvailableMaskHandler primaryMaskHandler = new AvailableMaskHandler();

    /**
     * Holds "notset" until the first updateTf on channel 0 or -1. After that it holds one of DVR,
     * MIP, Hybrid or Shadow, as mapped by convertMethods.
     */
    protected String renderMethod = "notset";

    /**
     * Background as 0xRRGGBB, with 0 meaning black; in MIP mode a non-zero value makes updateTf
     * prepend a white color point.
     */
    protected int bgndColor = 0;

    /**
     * Created only when init reports fusion; it gets each event before and after the base handler.
     */
    protected VolumeShopFusion fusion;

    /**
     * Non-null until initAsync consumes it; handleEvent runs initAsync only while it is set.
     */
    protected VolumeShopInit init;

    // min/max of the superimposed volume, computed once like the base's minMax
    protected int[] minMaxSup;

    /**
     * Created on the first pickPoint call.
     */
    protected PickingHandlerDVR pickHan;

    /**
     * Created on the first live sync event.
     */
    protected LiveSyncVisualizerDVR liveSync;
    
    /**
     * @param params
     *          parameters sent from upstream yet ignored
     * @param init
     *          information from upstream
     */
    public VolumeShopRenderer(Map<String,Object> params, VolumeShopInit init){
        // The renderer state is created here and handed to the base class; fusion needs this
        // renderer, so it is built after super.
        super(params, new RendererStateVolumeShop());
        this.init = init;
        if(init.hasFusion()){
            fusion = new VolumeShopFusion(this);
        }
        man = EventManager.getInstance();
    }

    @Override
    public void set(IUpstream before) {
        // The upstream stage supplies the channel and the renderer id and receives updateRequest
        // calls when a frame or meta change is ready.
        this.before = before;
    }

    /**
     * This is going to be called out of the image loading process, i.e. a asynchronous thread.
     * 
     */
    @Override
    protected void initAsync() {
        // init gets the renderer state first, then init(this) builds the parts that the getters
        // below read out.
        init.setState(state);
        init.init(this);
        this.volHandler = init.getVolHandler();
        this.volHandlerSup = init.getVolHandlerSup();
        this.vol = init.getVol();
        this.volSup = init.getVolSup();
        this.tStack = init.gettStack();
        this.comm = init.getComm();
        this.primary = init.getPrimary();
        this.processedVol = init.isVolumeProcessed();
        // The interaction handlers need the tStack assigned just above, so this line must follow
        // it.
        this.hans = new ImageSetHandlers(init.getImageSet(), tStack, this, getChannel());
        // init is dropped after its parts are taken. A later eventInit finds it gone and is
        // ignored: the renderer starts once.
        this.init = null;
        // The mask handler is set up only after vol, volSup and primary are assigned, and
        // super.initAsync runs last once every field is in place.
        primaryMaskHandler.init(vol, volSup, primary, null);
        super.initAsync();
    }

    /**
     * In order to support setState from upstream, new Images need to be loaded and initAsync needs to be
     * called again! Thus overwriting the method to do nothing might be useful but to reload again.
     * 
     */
    public ILoadCompletedSync setState(int newState) {
        // Always returns the shared NothingToLoadSync, so a state change from upstream triggers no
        // reload.
        return  NothingToLoadSync.getInstance();
    }

    //=============================================================================================
    // downstream interface methods
    //=============================================================================================

    byte[] jpegBuffer = new byte[50000];

    /**
     * Count of valid bytes in jpegBuffer; updateRequest does nothing while it is 0.
     */
    int jpegLength = 0;

    /**
     * Offline target for secondary captures, created together with the secondary stream.
     */
    OfflineImageBuffer buffer;
    /**
     * Uses InputStream of jpeg Image to update buffer
     * 
     */
    public void updateBuffer(InputStream in, int sizeToRead) {
        // Locks on this, the same monitor used by meta, getPresentationState and the parameter
        // block of doSecondaryCapture.
        synchronized ( this){
            // The buffer grows to twice the request: a request for 80000 bytes against 50000
            // allocates 160000, so slightly larger frames later need no new array.
            if(jpegBuffer.length < sizeToRead){
                jpegBuffer = new byte[sizeToRead * 2];
            }

            try{
                int bytesLeftToRead = sizeToRead;
                // InputStream.read may return fewer bytes than asked, so the loop reads at the
                // offset of the bytes already received until the frame is complete.
                while (bytesLeftToRead > 0) {
                    int reallyReadBytes = in.read(jpegBuffer, sizeToRead - bytesLeftToRead,
                            bytesLeftToRead);
                    // End of stream stops the loop early; jpegLength then counts only the bytes
                    // of this frame that arrived.
                    if (reallyReadBytes == -1) {
                        break;
                    }
                    bytesLeftToRead -= reallyReadBytes;
                }
                this.jpegLength = sizeToRead - bytesLeftToRead;
            }catch (IOException e) {
                e.printStackTrace();
                // No rendition came: no ticket is raised and no repaint asked for.
                return;
            }
        }
        // This runs after the lock is released; only a frame arriving with a known size raises the
        // ticket and asks upstream for a repaint.
        if(width != 0 && height != 0){
            ticketRendition++;
            before.updateRequest();
        }else{
            System.out.println("INVALID rendition was received!");
        }
    }

    //=============================================================================================
    // rendering
    //=============================================================================================

    @Override
    public void finish() {
        // Each part is null-checked because finish can run before initAsync has assigned it; the
        // context and handlers go first, then the streams, then the base class.
        if(comm != null){
            comm.finish();
        }
        if(volHandler != null){
            volHandler.finish();
        }
        if(volHandlerSup != null){
            volHandlerSup.finish();
        }
        if(primary != null){
            primary.disconnect();
        }
        if(secondary != null){
            secondary.disconnect();
        }
        super.finish();
    }

    @Override
    public void paint(RenderingContent renContent) {
        // Pixel and meta results are cached separately by ticket, so an unchanged view reuses the
        // last rendition.
        TrafoState tState = tStack.getState();
        // Without a transformation state nothing is painted, and neither renditionStarted nor
        // renditionDone is sent.
        if(tState == null){
            return;
        }

        // The start event goes out before any conversion work.
        IEvent infoStart = man.createEvent(eventRenditionStarted);
        infoStart.setDestination(null, "info." + before.getRendererId());
        infoStart.setPersistent(true);
        infoStart.sendAsync();
        int ticketPixState = getStatePixTicket();

        // With an unchanged pixel ticket the image is not converted again: jsonImg is cleared and
        // the subclass fills from its cache.
        if(ticketPixBRendered == ticketPixState){
            renContent.jsonImg = "";
            convertCached(null, renContent);
        }else{
            // A new frame is converted and stamped with meta, its ticket is recorded,
            // ticketPixFRendered is reset to 0, and a clone is kept as lastRendition.
            this.convert(null, renContent, null, null);
            meta(renContent, tState);
            ticketPixBRendered = ticketPixState;
            ticketPixFRendered = 0;
            lastRendition = renContent.clone();
        }

        int ticketMetaState = getStateMetaTicket();

        // An unchanged meta ticket copies the cached rendition into renContent; otherwise meta is
        // rebuilt and only its JSON is stored back into lastRendition.
        if(ticketMetaRendered == ticketMetaState){
            lastRendition.copyTo(renContent);
        }else{
            meta(renContent, tState);
            ticketMetaRendered = ticketMetaState;
            lastRendition.json = renContent.cloneJSON();
        }

        IEvent info = man.createEvent(eventRenditionDone);
        info.setDestination(null, "info." + before.getRendererId());
        info.setPersistent(true);
        info.sendAsync();
    }

    /**
     * Fills renContent.json with the handler meta and the standard response fields, plus the
     * rendering mode under "tf" once a transfer function is known.
     */
    protected synchronized void meta(RenderingContent renContent, TrafoState tState){
        if(hans != null){
            hans.meta(renContent.json);
        }
        JSONResponse.writeResponse(renContent.json, tState, null, getRendererId(), uiInfo);
        if (currentTf != null) {
            renContent.json.put("tf", TF.getRenderingMode(currentTf));
        }
    }

    /**
     * Right-multiplies by diag(1, 1, 1/zScale, 1), which scales the third column; with zScale 2 it
     * is halved. The argument is changed in place and returned, so callers pass a copy.
     */
    public static Matrix4d removeZScale(Matrix4d data2Display, IVolume vol){
        Matrix4d v = new Matrix4d();
        v.setIdentity();
        v.m22 = (double)vol.getZScale();
        v.invert();
        data2Display.mul(v);
        return data2Display;
    }

    /**
     * Lazily asks for work: an unchanged pixel ticket only forwards a pending meta change
     * upstream.
     */
    public void updateRequest() {
        if(this.jpegLength == 0){
            // lazy rendering approach, only start the rendering when we have actually something to show.
            return;
        }
        // When the flush returns true, no upstream request is made here, because updateBuffer
        // raises one when the frame arrives; on false a pending meta change is still forwarded.
        if(this.getStatePixTicket() != this.getUpdatePixTicket()){
            //updateTexture byte Buffer with last rendering result
            if(primary.flushAndWaitForRendition()==false){
                if(this.getStateMetaTicket() != this.getUpdateMetaTicket()){
                    before.updateRequest();
                }
            }
        }else{
            if(this.getStateMetaTicket() != this.getUpdateMetaTicket()){
                before.updateRequest();
            }
        }
    }

    @Override
    public void reset() {
        // After the base reset, the viewing matrix is sent again, and the cropping box too if one
        // is set, with its z bounds multiplied by the volume's z scale as in updateCroppingBox.
        super.reset();
        primary.addCommand(new MatrixProperty("Viewing Transformation", removeZScale(new Matrix4d(tStack.getDataToDisplay()), vol)));
        CroppingBox cp = state.getCroppingBox();
        if(cp != null){
            primary.addCommand(new CroppingBoxCmd(cp.getXFrom(), cp.getYFrom(), (cp.getZFrom()*vol.getZScale()), cp.getXTo(), cp.getYTo(), (cp.getZTo()*vol.getZScale())));
        }
    }

    /**
     * Ignored before initAsync has set tStack, so the size is lost if it arrives earlier.
     */
    public void setSize(int width, int height, JSONObject info) {
        if(tStack == null){
            return;
        }
        this.width = width;
        this.height = height;
        tStack.getMonitorSpaceTrafo().calibrate(info);
        tStack.resizeDisplay(width, height);

        // The projection maps pixels to -1..1 with y flipped: for width 800, m00 is 0.0025, so x 0
        // gives -1, x 400 gives 0 and x 800 gives 1.
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m00 = 2.0/width;
        m.m11 = -2.0/height;
        // Depth scale is 1/(1024 × the volume diagonal); for a 512×512×256 volume the diagonal is
        // 768, so m22 is 1/786432.
        m.m22 = 1.0/(1024.0*Math.sqrt(vol.getXSize()*vol.getXSize()+vol.getYSize()*vol.getYSize()+vol.getZSize()*vol.getZSize()));
        m.m03 = -1;
        m.m13 = 1;
        m.m23 =0;

        // The projection, size and viewing matrix are queued in that order before the size-set
        // notification below.
        primary.addCommand(new MatrixProperty("Projection Transformation", m));
        primary.addCommand(new SizeProperty(width,height));
        primary.addCommand(new MatrixProperty("Viewing Transformation", removeZScale(new Matrix4d(tStack.getDataToDisplay()), vol)));
        // Pending non-pixel instances are applied once as a recapture and then cleared; the stream
        // is flushed only if rendering is already possible.
        synchronized (primary) {
            if(nonPixelInstances != null) {
                DicomObject presentationState = getPresentationState();
                if(presentationState != null){
                    SecondaryReCapture secap = new SecondaryReCapture((RendererStateVolumeShop)getRendererState(), getChannel());
                    secap.recapture(presentationState, null, dsNumber);
                }
                nonPixelInstances = null;
            }
            primary.notifySizeSet();
            if(primary.isRenderingPossible()){
                primary.flush();
            }
        }
        primaryMaskHandler.notifySizeSet(true);
    }

    /**
     * Returns the first non-pixel instance that references the volume's series and whose SOP class
     * UID is one of the two listed; null when the list is null or nothing matches.
     */
    protected synchronized DicomObject getPresentationState(){
        if(nonPixelInstances == null) {
            return null;
        }
        for(int i = 0; i < nonPixelInstances.size(); i++) { //FIXME: Check that the right PresentationState is given back
            IInstance nonPixInstance = nonPixelInstances.get(i);
            IReferenceCheck refChk = nonPixInstance.getReferenceCheck();
            if(refChk != null && refChk.isReferencingSeries(vol.getInstances())){
                String sopClass = nonPixInstance.getDicomObject().getString(org.dcm4che2.data.Tag.SOPClassUID);
                if("1.3.6.1.4.1.40771.1002".equals(sopClass) || "1.2.840.10008.5.1.4.1.1.7".equals(sopClass)) {
                    return nonPixInstance.getDicomObject();
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when there is no stack, no possible rendering or no transfer function yet.
     * Otherwise it returns 100 plus all counters: stack ticket 3, TF ticket 0, two frames and the
     * rest at 0 give 105.
     */
    public int getStatePixBTicket(){
        if(tStack == null || !primary.isRenderingPossible() || currentTfTicket<0){
            return -1;
        }
        return 100 + tStack.getPixelTicket() + currentTfTicket + currentCroppingTicket + currentHybridTicket + currentBgndTicket +ticketRendition;
    }

    //=============================================================================================
    // rendering
    //=============================================================================================

    public abstract void convert(BufferedImage dest, RenderingContent renContent, Map<TrafoStack, TrafoStack> tStackMapping, Map<String,Object> params);

    /**
     * Called by paint instead of convert when the pixel ticket has not changed since the last
     * conversion.
     */
    protected abstract void convertCached(BufferedImage dest, RenderingContent renContent);

    @Override
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        // Fusion sees the event first; if fusion consumes it, the base, mask and interaction
        // handlers never see it.
        if((fusion != null) && (fusion.handleEvent(event, undo, result))){
            return;
        }

        super.handleEvent(event, undo, result);

        // Fusion gets a second chance after the base class has handled the event.
        if((fusion != null) && (fusion.handleEvent(event, undo, result))){
            return;
        }
        
        primaryMaskHandler.handleEvent(event, undo, result);

        if(hans != null){
            IInteractionHandler.Update update = hans.handleEvent(event, undo, result);
            // An interaction that reports a real update triggers updateRequest and ends handling
            // before the event-id checks.
            if (update != null && update != IInteractionHandler.Update.None) {
                updateRequest();
                return;
            }
        }
        if(event.getEventId() == eventInit){
            // Runs only while init is set; initAsync clears it, so the renderer starts at most
            // once.
            if(init != null){
                initAsync();
            }
        }else if(event.getEventId() == eventSecondaryCapture){
            // Waits for mask initialization, then stores the capture result under "ren0"; on any
            // exception the message is printed and no result is stored.
            try {
                primaryMaskHandler.waitForInitializationDone();
                Map<String, Object> sc = doSecondaryCapture((Map<String,Object>)event.getPayload());
                if(result != null){
                    result.put("ren0", sc);
                }
            } catch (Exception e) {
                System.out.println("{"+EventManager.getInstance().getSessionId()+"} No Secondary capture possible: "+e.getMessage());
                e.printStackTrace();
            }
        }else if(event.getEventId() == eventContentDrop){
            Object payload = event.getPayload();
            System.out.println("Content Drop");
            // A String payload is recaptured as text and anything else is cast to DicomObject, so
            // any other type fails the cast.
            if(payload instanceof String){
                SecondaryReCapture secap = new SecondaryReCapture((RendererStateVolumeShop)getRendererState(), getChannel());
                secap.recapture((String)payload, null, dsNumber);
            }else{
                SecondaryReCapture secap = new SecondaryReCapture((RendererStateVolumeShop)getRendererState(), getChannel());
                secap.recapture((DicomObject)payload, null, dsNumber);
            }
            updateRequest();
        }else if(event.getEventId() == eventSecondaryCapturePossible){
            if(result != null){
                // Reports the context's rendering possibility under "ren0" when a result holder is
                // given.
                result.put("ren0",comm.isRenderingPossible());
            }
        }else if(event.getEventId() == eventSuppressPrimaryRendering){
            Boolean supp = (Boolean)event.getPayload();
            primary.setSuppress(supp);
        }else if(event.getEventId() == eventLiveSync){
            // A repaint is requested only when showPosition returns true.
            if(liveSync == null){
                liveSync = new LiveSyncVisualizerDVR(this);
            }
            if(liveSync.showPosition((Object[])event.getPayload(), event.getDiscardInfo(), state.getCroppingBox(), currentTf, currentTfTicket, state.getHybridWeight())){
                updateRequest();
            }
        }

    }

    @Override
    protected  void applyTransferFunction(JSONObject tf, EventDiscardInfo di){
        // The base class runs first, then the function is stored for the single channel -1.
        super.applyTransferFunction(tf, di);

        handleParamsTF(tf, -1, di);
    }

    public void handleParamsTF(JSONObject transferFunction, int channel, EventDiscardInfo edi) {
        // A null function is ignored; otherwise its parameters go into the state before the flush
        // check.
        if(transferFunction == null){
            return;
        }
        JSONObject params = TF.getParams(transferFunction);
        setTFState(params, channel, edi);
        checkFlushAndWait(channel);
    }

    protected void setTFState(JSONObject params, int channel, EventDiscardInfo edi){
        // Channel 1 updates the superimposed function and every other value updates the primary
        // one; Progress events adjust the stored function, while all others replace it.
        if(channel==1){
            if (edi == EventDiscardInfo.Progress) {
                state.adjustTfSup(params);
            } else {
                state.setTfSup(params);
            }
        }else{
            if (edi == EventDiscardInfo.Progress) {
                state.adjustTf(params);
            } else {
                state.setTf(params);
            }
        }
    }

    public void updateTF(JSONObject transferFunction){
        
    }

    public void updateTf(JSONObject transferFunction, int channel){
        // Without a superimposed volume, channel 0 becomes the single-volume channel -1.
        if(channel == 0 && volSup == null){
            channel = -1;
        }
        // All changes are made on a clone; currentTf keeps the passed object and currentTfScaled
        // keeps the expanded clone.
        JSONObject tfToModify = JSONUtil.clone(transferFunction);

        // Only channel 0 or -1 sets the render method, so a channel 1 update never changes it.
        if(channel == 0 || channel == -1){
            this.renderMethod = convertMethods(TF.getRenderingMode(tfToModify));
        }
        // MIP on a non-black background prepends a white point at position 0: colors
        // [[0.2,[255,0,0]]] become [[0,[255,255,255]],[0.2,[255,0,0]]].
        if("MIP".equals(renderMethod) && bgndColor != 0){
            JSONArray colVal = TF.getColors(tfToModify);
            JSONArray white = new JSONArray();
            white.put(0, 0);
            JSONArray whiteVals = new JSONArray();
            whiteVals.put(0, 255);
            whiteVals.put(1, 255);
            whiteVals.put(2, 255);
            white.put(1, whiteVals);
            JSONArray colNew = new JSONArray();
            colNew.put(white);

            for(int i=0;i<colVal.length();i++){
                colNew.put(colVal.get(i));
            }

            TF.setColors(tfToModify, colNew);
        }
        // For processed volumes the warning shows while the function has no filtering and hides
        // when filtering appears; the flag prevents repeated calls.
        if(processedVol) {
            String filter = TF.getFiltering(tfToModify);
            if(filter != null){
                if(processedVolWarning) {
                    Warning.hideWarning(before.getChannel(), dsNumber, "VolumeProcessed");
                    processedVolWarning = false;
                }
            } else {
                if(!processedVolWarning) {
                    Warning.showWarning(before.getChannel(), dsNumber, "VolumeProcessed", "@VolumeProcessed", null);
                    processedVolWarning = true;
                }
            }
        }
        // Positions are expanded against the volume the channel belongs to.
        expandTf(tfToModify, channel==1 ? volSup : vol);

        if(channel == -1){
            currentTfScaled = tfToModify;
            currentTf = transferFunction;
            primary.addCommand(new TFCmd(primary.getResolver(), currentTfScaled));
            primaryMaskHandler.updateMaskTFs(currentTfScaled, false);
        }else if(channel == 0){
            currentTfScaled = tfToModify;
            currentTf = transferFunction;
            if(currentTf != null && currentTfSup != null){
                primary.addCommand(new TFCmd(primary.getResolver(), currentTfScaled,0));
                primary.addCommand(new TFCmd(primary.getResolver(), currentTfSupScaled,1));
                primaryMaskHandler.updateMaskTFs(currentTfScaled, false);
            }
        }else if(channel == 1){
            currentTfSupScaled = tfToModify;
            currentTfSup = transferFunction;
            if(currentTf != null && currentTfSup != null){
                primary.addCommand(new TFCmd(primary.getResolver(), currentTfScaled,0));
                primary.addCommand(new TFCmd(primary.getResolver(), currentTfSupScaled,1));
            }
        }
        // Raised on every call, even when nothing was sent; the first call moves -1 to 0 and
        // enables the pixel ticket.
        currentTfTicket++;
    }

    public IVolume getSupInstance(){
        return volSup;
    }

    /**
     * Waits for a rendition only when setDefaultTF returns false and, for a fused channel, the
     * other function already exists; channel 1 calls need volHandlerSup to be set.
     */
    private void checkFlushAndWait(int channel){
        boolean flushAndWait = false;
        if(channel==1 && !volHandlerSup.setDefaultTF(currentTfSupScaled)){
            if(currentTf != null){
                flushAndWait = true;
            }
        }
        if(channel==0 && !volHandler.setDefaultTF(currentTfScaled)){
            if(currentTfSup != null){
                flushAndWait = true;
            }
        }
        if(channel==-1 && !volHandler.setDefaultTF(currentTfScaled)){
            flushAndWait = true;
        }
        if(flushAndWait){
            primary.flushAndWaitForRendition();
        }
    }

    public void tStackUpdated(){
        // The lock on tStack keeps the matrix read consistent with other code that locks the
        // stack; the copy keeps removeZScale from altering the stack's own matrix.
        synchronized(tStack){
            primary.addCommand(new MatrixProperty("Viewing Transformation", removeZScale(new Matrix4d(tStack.getDataToDisplay()), vol)));
        }
    }

    public void updateHybridParameter(){
        // Sends the state's current weight and raises the hybrid ticket so the next paint converts
        // a new frame.
        primary.addCommand(new HybridWeightCmd(state.getHybridWeight()));
        currentHybridTicket++;
    }

    public void invertBackground(){
        // Toggles between black and white; any non-zero color, not only white, switches to black.
        if(bgndColor == 0){
            bgndColor = 0xFFFFFF;
        }else{
            bgndColor = 0;
        }

        if(bgndColor == 0){
            primary.addCommand(new BackgroundColorCmd(0,0,0,255));
        }else{
            primary.addCommand(new BackgroundColorCmd(255,255,255,255));

        }
        // In MIP mode the state's transfer function is updated again, because the white point that
        // updateTf prepends depends on bgndColor.
        if("MIP".equals(renderMethod)){
            state.updateTf();
        }
        currentBgndTicket++;
    }

    public void setBackground(int color){
        bgndColor = color;
        // Splits 0xRRGGBB: 0x336699 gives r 51, g 102 and b 153, always with full alpha.
        int r = color>>16&0xff;
        int g =color>>8&0xff;
        int b =  color&0xff; 

        primary.addCommand(new BackgroundColorCmd(r,g,b,255));
        if("MIP".equals(renderMethod)){
            state.updateTf();
        }
        currentBgndTicket++;
    }

    public void updateCroppingBox(CroppingBox croppingBox){
        // Cropping is switched on before the box is sent. Only the z bounds are scaled: zFrom 10
        // with a z scale of 2.5 is sent as 25.
        primary.addCommand(new UseCroppingBox(true));
        primary.addCommand(new CroppingBoxCmd(croppingBox.getXFrom(), croppingBox.getYFrom(), (croppingBox.getZFrom()*vol.getZScale()), croppingBox.getXTo(), croppingBox.getYTo(), (croppingBox.getZTo()*vol.getZScale())));
        currentCroppingTicket++;
    }

    // =============================
    // Secondary Capture
    // =============================

    protected Map<String,Object> doSecondaryCapture(Map<String,Object> params) throws Exception{
        // Waits until a size is set, so that width and height are valid defaults.
        primary.waitForSizeSet();
        // The secondary stream and its buffer are created once, under the context lock, so
        // concurrent first captures do not create two.
        synchronized (comm) {
            if(secondary==null) {
                buffer = new OfflineImageBuffer();
                secondary = comm.createServerStream("Secondary");
            }
        }
        SecondaryCapture sc = new SecondaryCapture(secondary, vol, volSup, buffer, this);
        // Every parameter missing from the request is filled from the live state while this lock
        // is held.
        synchronized (this) { // protect the following stuff from other threads accessing the main parameters
            if(params.get("size")==null){
                params.put("size", new int[]{width, height});
            }
            if(params.get("tStack")==null){
                // The capture works on a clone of the stack; "reset" resets only the clone, not
                // the interactive view.
                TrafoStack scStack = tStack.clone((IntHashtable)params.get("dsDims"));
                String tStackMod = (String)params.get("tStackMod");
                if ("reset".equals(tStackMod)) {
                    scStack.reset();
                }
                params.put("tStack", scStack);
            }
            if(params.get("trafomapping")==null){
                params.put("trafomapping",new HashMap<TrafoStack,TrafoStack>());
            }
            ((Map<TrafoStack,TrafoStack>)params.get("trafomapping")).put(tStack, (TrafoStack)params.get("tStack")); // Add the TrafoStack original and cloned to the mapping
            // A requested mode is normalized by convertMethods, so an unknown name becomes DVR.
            if(params.get("RenderingMode")!=null){
                params.put("RenderingMode", convertMethods((String)params.get("RenderingMode")));
            }else{
                params.put("RenderingMode", renderMethod);
            }
            Object tf = params.get("tf");
            // A given function is adjusted to the volume's min/max, which is computed once, and
            // expanded; without one, a clone of the current expanded function is used.
            if(tf==null){
                params.put("tf", JSONUtil.clone(currentTfScaled));
            }else{
                if (minMax==null){
                    minMax = TransferFunction.computeMinMax(getInstance());
                }
                JSONObject tfMod = TransferFunction.adjustParams(minMax, (JSONObject)tf, getInstance());
                expandTf(tfMod, vol);
                params.put("tf", tfMod);
            }
            Object tfSup = params.get("tfSup");
            // tfSup stays absent when no superimposed function is current.
            if(tfSup==null){
                if(currentTfSup != null){
                    params.put("tfSup", JSONUtil.clone(currentTfSupScaled));
                }
            }else{
                if (minMaxSup==null){
                    minMaxSup = TransferFunction.computeMinMax(getSupInstance());
                }
                JSONObject tfMod = TransferFunction.adjustParams(minMaxSup, (JSONObject)tfSup, getSupInstance());
                // The supplementary function is adjusted and expanded against the superimposed
                // volume and its min/max range.
                expandTf(tfMod, volSup);
                params.put("tfSup", tfMod);
            }
            // The final mode is written into the primary function that the capture uses.
            TF.setRenderingMode((JSONObject)params.get("tf"), (String)params.get("RenderingMode"));
            Object cropping = params.get("cropping");
            // Without a box, or with "reset", the full volume extent is used; these z values are
            // not scaled by the z scale, unlike those in the primary stream commands.
            if(cropping==null){
                CroppingBox cp;
                String croppingMod = (String)params.get("croppingMod");
                if ("reset".equals(croppingMod)) {
                    cp = null;
                } else {
                    cp = state.getCroppingBox();
                }
                if(cp != null){
                    params.put("cropping", new double[]{cp.getXFrom(), cp.getYFrom(), cp.getZFrom(), cp.getXTo(), cp.getYTo(), cp.getZTo()});
                }else{
                    params.put("cropping", new double[]{0, 0, 0, vol.getXSize(), vol.getYSize(), vol.getZSize()});
                }
            }
            Object masks = params.get("masks");
            if(masks==null){
                Set<String> avail = primaryMaskHandler.getAvailable();
                // A null set of masks becomes an empty set, so the capture always gets a
                // collection.
                if(avail==null){
                    avail = Collections.emptySet();
                }
                params.put("masks",avail);
            }
            // The upload handler is always set from the mask handler, even if the request supplied
            // one.
            params.put("uploadHandler", primaryMaskHandler.getUploadHandler());

            Object hybridFactor = params.get("hybrid");
            if(hybridFactor==null){
                params.put("hybrid", state.getHybridWeight());
            }
            Object backgnd = params.get("backgroundcolor");
            if(backgnd==null){
                params.put("backgroundcolor", new Integer(bgndColor));
            }
            Object comp = params.get("compression");
            if(comp==null){
                params.put("compression", "jpg");
            }
            
            // ADDING INSTANCES
            params.put("instances", vol.getInstances());

        }
        // Captures run one at a time on the secondary stream; the returned mode is mapped back, so
        // DVR is reported as "VOLUME".
        synchronized (secondary) {
            Map<String,Object> ret = sc.capture(params);
            ret.put("RenderingMode", reconvertMethods((String)ret.get("RenderingMode")));
            return ret;
        }
    }

    public void handleUndoEvent(IEvent event, IUndoInfo undo,
            IResultInfo result) {
        // nothing to do
    }

    public IDiscardControl provideAccessControl() {
        return null;
    }

    /**
     * MIP, Hybrid and Shadow pass through unchanged; null or any other name becomes "DVR".
     */
    public static String convertMethods(String methodDicom){
        if(methodDicom != null){
            if(methodDicom.equals("MIP")){
                return "MIP";
            }else if(methodDicom.equals("Hybrid")){
                return "Hybrid";
            }else if(methodDicom.equals("Shadow")){
                return "Shadow";
            }
        }
        return "DVR";
    }

    /**
     * Reverse of convertMethods for results; every value other than the three shared names becomes
     * "VOLUME".
     */
    private String reconvertMethods(String methodVolShop){
        if("MIP".equals(methodVolShop)){
            return "MIP";
        }else if("Hybrid".equals(methodVolShop)){
            return "Hybrid";
        }else if("Shadow".equals(methodVolShop)){
            return "Shadow";
        }
        return "VOLUME";
    }

    public IFrameable createFrameable(int width, int height) {
        return new VolumeShopFrameable(this,width, height);
    }

    /**
     * Rewrites in place the position (index 0) of each alpha and color point and returns the same
     * object; range is the function's range minus 1, so 4096 gives 4095.
     */
    public static JSONObject expandTf(JSONObject transferFunction, IVolume vol){
        IValueTrafo valTra = vol.getValueTrafo();
        ScaleTo16Bit scale16 = vol.getScalingTo16bit();
        double range = TF.getRange(transferFunction)-1;
        JSONArray alphas = TF.getAlphas(transferFunction);
        for(int i=0;i<alphas.length();i++){
            JSONArray alpha = alphas.getJSONArray(i);
            alpha.put(0,getPos(alpha.getDouble(0), valTra, scale16, range));
        }

        JSONArray colors = TF.getColors(transferFunction);
        for(int i=0;i<colors.length();i++){
            JSONArray color = colors.getJSONArray(i);
            color.put(0,getPos(color.getDouble(0), valTra, scale16, range));
        }

        return transferFunction;
    }

    /**
     * The position is scaled by range and converted by st2da, then shifted by the 16-bit offset
     * and scaled. If st2da gives 1000 with offset -1024 and scale 16, the result is
     * (1000+1024+1)×16/65536 ≈ 0.494.
     */
    private static double getPos(double pos, IValueTrafo valTra, ScaleTo16Bit scale, double range){
        double val = valTra.st2da(pos * range);
        double off = val - (double)scale.getOffset() + 1;// the +1 offset is needed but not verified yet
        double sca = off * (double)scale.getScale();
        return sca / 65536.0;
    }

    @Override
    public Point3d pickPoint(Point3d ori, Vector3d dir) {
        // Created on first use; picking then follows the current cropping, transfer function,
        // hybrid weight and their tickets.
        if(pickHan==null){
            pickHan = new PickingHandlerDVR(vol);
        }
        return pickHan.pickPoint(ori, dir, state.getCroppingBox(), currentTf, currentTfTicket, state.getHybridWeight(), currentHybridTicket);
    }
    

    public void setPerformanceTarget(IPerformanceTarget perf) {
        // Forwarded to the server context, which is only assigned by initAsync.
        comm.setPerformanceTarget(perf);
    }
    
}

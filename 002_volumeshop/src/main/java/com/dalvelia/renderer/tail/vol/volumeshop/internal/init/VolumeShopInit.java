/*
 * Prepares a VolumeShopRenderer. The setters supply the instances, image set, renderer id, display
 * set and state, and all of them must be called before init. init builds the base volume, plus a
 * second one when the image set has superimposed instances, then announces progress and opens a
 * server context from configuration. It then queues project, object, bounding box and scaling
 * commands on a primary stream, builds the transformation stack, and sets up resource handlers
 * that either reuse a server-side cache or register for volume events. The getters read the
 * results after init.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.init;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.img.trafo.orientation.Orientation;
import com.dalvelia.renderer.img.utils.JustifyUtil;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.registration.RegistrationTrafo;
import com.dalvelia.renderer.registration.RegistrationTrafoFactory;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerContext;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopCacheLogic;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopProgressInfo;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.BoundingBoxCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.InitMultiObjectCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.InitObjectCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.LoadProjectCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.MatrixProperty;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.TFChannelCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.UseTransformationProperty;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.resource.VolumeResourceHandler;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeUtil;
import com.dalvelia.renderer.vol.patientspace.VolumePatientSpaceInfo;

import java.util.List;

import javax.vecmath.Matrix4d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class  VolumeShopInit {
  private List<IInstance> insts;
  private FilteredImageSet iSet;
  private String renId;
  private DicomObject ds;
  private RendererStateVolumeShop state;

//results
  private IVolume vol;
  /**
   * Stays null unless the image set has superimposed instances, and whether it is set switches
   * init to the multi-object path.
   */
  private IVolume volSup;
  private ServerContext comm;
  private ServerStream primary;
  private TrafoStack tStack;
  private VolumeResourceHandler volHandler;
  private VolumeResourceHandler volHandlerSup;

  public void setInstances(List<IInstance> insts) {
    this.insts = insts;
  }

  public void setFilteredImageSet(FilteredImageSet iSet) {
    this.iSet = iSet;
  }

  public void setRendererId(String renId) {
    this.renId = renId;
  }

  public void setDisplaySet(DicomObject ds) {
    this.ds = ds;
  }

  public void setState(RendererStateVolumeShop state) {
    this.state = state;
  }
  /**
   * Set by init from the display set's volume processing attribute, and false until init runs.
   */
  protected boolean volumeProcessed = false;
  public void init(VolumeShopRenderer ren) {
    EventManager man = EventManager.getInstance();

    // The base volume is fetched and then filled, in that order, before its sizes or key are read
    // below.
    vol = VolumeUtil.getVolume(iSet, insts);
    vol.fetchVolume(man);
    vol.fillVolume(man);
    ImageStack instsSup = iSet.getSuperimposedInstances();
    if(instsSup != null){
      volSup = VolumeUtil.getVolume(iSet, instsSup);
      volSup.fetchVolume(man);
      volSup.fillVolume(man);
    }

    // volume processing attribute (0072,0510) of the display set
    String volumeProcessing = ds.getString(0x00720510);
    // Only the exact value 3D_SMOOTHING counts; a missing attribute gives null and therefore
    // false.
    volumeProcessed = "3D_SMOOTHING".equals(volumeProcessing);

    int eventAnnounceProgessInfo = EventManager.getEventId("announceProgessInfo");
    IEvent announceProgInfo = man.createEvent(eventAnnounceProgessInfo);
    announceProgInfo.setPayload(new VolumeShopProgressInfo(vol));
    announceProgInfo.setDestination(null,"progr."+renId);
    announceProgInfo.sendAsync();

    IConfig root = ConfigAccess.getConfig();
    String urlVolShop = root.getString("renderer.volshop.url");
    comm = new ServerContext(urlVolShop,man.getSessionId());

    // The cache key is the base key plus, for fused data, the hash of the superimposed key: base
    // key K and a hash of 42 give K_42, and smoothing appends _smoothed. Fused and smoothed
    // variants therefore get keys that differ from the plain one.
    String volKey = vol.getKey()+(volSup==null?"":"_"+volSup.getKey().hashCode());
    if(volumeProcessed)volKey = volKey+"_smoothed";

    primary = comm.createServerStream("Primary", ren);
    primary.addCommand(new LoadProjectCmd());
    // A single volume uses InitObjectCmd and a fused pair uses InitMultiObjectCmd, both under the
    // same key.
    primary.addCommand(volSup==null?new InitObjectCmd(volKey):new InitMultiObjectCmd(volKey));
    primary.addCommand(new BoundingBoxCmd(vol.getXSize(),vol.getYSize(),vol.getZSize()));
    primary.addCommand(new UseTransformationProperty(true));
    // The transform is the identity with only the z axis scaled by the volume's z scale, so a z
    // scale of 2.5 spaces slices 2.5 units apart while x and y stay at 1.
    Matrix4d v = new Matrix4d();
    v.setIdentity();
    v.m22 = vol.getZScale();
    primary.addCommand(new MatrixProperty("Transformation",v));

    // (0008,0060) is the modality of the volume
    tStack = TrafoFactory.getInstance().createDefaultVolumeTrafo(
        PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(new VolumePatientSpaceInfo(vol)),
        new LocalSpaceTrafo(),
        vol.getDicomObject().getString(Tag.Modality),
        ren);

    // (0072,0700) is the display set patient orientation
    Orientation oViewTrafo = (Orientation)tStack.createTrafoView("vol.orientation");
    oViewTrafo.setOrientation(ds.getStrings(0x00720700));

    // The state receives the same stack object that justification is then applied to.
    state.setTrafoStack(tStack);

    JustifyUtil.setJustify(tStack, ds);

    // A single volume gets one handler with index -1 and cache logic sized 1. A fused pair gets
    // handlers 0 and 1 that share cache logic sized 2, and the second handler carries the
    // registration from the reference to the registered space.
    if(volSup==null){
      VolumeShopCacheLogic cacheLogic = new VolumeShopCacheLogic(1);
      volHandler = new VolumeResourceHandler(primary, -1, volKey, cacheLogic, vol, volumeProcessing);
      // On a server cache hit, event registration is skipped and the handler is only marked as
      // cached.
      if(volHandler.isCached(comm))
        volHandler.setAlreadyCached();
      else
        man.register(volHandler.getEventHandlerProvider(), vol.getEventPath());
    }else{
      PatientSpaceTrafo pTrafo = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(new VolumePatientSpaceInfo(volSup));
      RegistrationTrafo rTrafo = RegistrationTrafoFactory.getInstance().createRegistrationTrafo(tStack, pTrafo);
      VolumeShopCacheLogic cacheLogic = new VolumeShopCacheLogic(2);
      volHandler = new VolumeResourceHandler(primary, 0, volKey, cacheLogic, vol, volumeProcessing);
      volHandlerSup = new VolumeResourceHandler(primary, 1, volKey, cacheLogic, vol, volumeProcessing);
      volHandlerSup.setRegistration(rTrafo.getRef2Reg());
      // The cache is checked through the base handler only; on a miss both handlers are
      // registered, each on its own volume's event path.
      if(volHandler.isCached(comm))
        volHandler.setAlreadyCached();
      else{
        man.register(volHandler.getEventHandlerProvider(), vol.getEventPath());
        man.register(volHandlerSup.getEventHandlerProvider(), volSup.getEventPath());
      }
    }

    // Two transfer-function channels are requested only for a fused pair.
    if(volSup!=null)
      primary.addCommand(new TFChannelCmd(2));

    // The commands queued above are sent before triggerCachedLoad runs with the same key, and the
    // renderer becomes the state's update target last.
    primary.flushUnSynced();
    volHandler.triggerCachedLoad(volKey);
    state.setUpdateTarget(ren);
  }

  public IVolume getVol() {
    return vol;
  }

  public IVolume getVolSup() {
    return volSup;
  }

  public ServerContext getComm() {
    return comm;
  }

  public ServerStream getPrimary() {
    return primary;
  }

  public TrafoStack gettStack() {
    return tStack;
  }

  public RendererStateVolumeShop getState() {
    return state;
  }

  public VolumeResourceHandler getVolHandler() {
    return volHandler;
  }

  public VolumeResourceHandler getVolHandlerSup() {
    return volHandlerSup;
  }

  public FilteredImageSet getImageSet() {
    return iSet;
  }

  /**
   * Reads the image set directly, so it needs setFilteredImageSet but not init, and agrees with
   * whether init creates volSup.
   */
  public boolean hasFusion(){
    if(iSet.getSuperimposedInstances()!=null)
      return true;
    return false;
  }

  public boolean isVolumeProcessed() {
    return volumeProcessed;
  }
}

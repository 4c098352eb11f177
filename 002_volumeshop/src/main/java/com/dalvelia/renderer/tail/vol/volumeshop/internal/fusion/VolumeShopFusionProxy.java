/*
 * Stands in for a VolumeShopRenderer as a downstream renderer whose state is the superimposed
 * volume's transfer function. Identity, tickets, visibility and update requests are forwarded to
 * the wrapped renderer, while painting, sizing, framing and event handling do nothing. The inner
 * RendererStateProxy redirects getTf, setTf and adjustTf to the Sup variants of the renderer's
 * RendererStateVolumeShop, so code written for a single transfer function edits the superimposed
 * one instead.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.fusion;

import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.NothingToLoadSync;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;
import com.dalvelia.renderer.tf.TF;

import org.json.JSONObject;

public class VolumeShopFusionProxy implements IDownstream, IRendererStateProvider
{
  protected class RendererStateProxy extends RendererState {
    /**
     * This is the renderer's own state object, not a copy, so writes through the proxy are seen by
     * the renderer at once.
     */
    protected RendererStateVolumeShop rsVolShop;

    public RendererStateProxy(RendererStateVolumeShop rsVolShop)
    {
      this.rsVolShop = rsVolShop;
    }

    public void setTf(JSONObject tf) {
      rsVolShop.setTfSup(tf);
    }

    public JSONObject getTf() {
      return rsVolShop.getTfSup();
    }

    public void adjustTf(JSONObject tf) {
      rsVolShop.adjustTfSup(tf);
    }
  }
  
  protected VolumeShopRenderer volRen;
  protected RendererStateProxy volProx;
  
  public VolumeShopFusionProxy(VolumeShopRenderer volRen)
  {
    this.volRen = volRen;
    // The cast requires the renderer's state to be a RendererStateVolumeShop. The proxy then sets
    // itself as the state's provider in place of the renderer.
    volProx = new RendererStateProxy((RendererStateVolumeShop)volRen.getRendererState());
    volProx.setRendererProvider(this);
  }

  public String getRendererId() {
    return volRen.getRendererId();
  }

  public int getIndex() {
    return volRen.getIndex();
  }

  public int getDisplaySetNr() {
    return volRen.getDisplaySetNr();
  }

  public String getChannel() {
    return volRen.getChannel();
  }

  public ILoadCompletedSync setState(int newState) {
    // The proxy never loads anything, so it returns the shared NothingToLoadSync instance for any
    // state value.
    return NothingToLoadSync.getInstance();
  }

  public void updateRequest() {
    volRen.updateRequest();
  }

  public void paint(RenderingContent renContent) {
  }

  public void finish() {
  }

  public void set(IUpstream before) {
  }

  public void setSize(int width, int height, JSONObject info) {
  }

  public int getUpdatePixTicket() {
    return volRen.getUpdatePixTicket();
  }

  public int getUpdateMetaTicket() {
    return volRen.getUpdateMetaTicket();
  }

  public int getStatePixTicket() {
    return volRen.getStatePixTicket();
  }

  public int getStateMetaTicket() {
    return volRen.getStateMetaTicket();
  }

  public boolean isRepresent() {
    return volRen.isRepresent();
  }

  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
  }

  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
  }

  public IDiscardControl provideAccessControl() {
    // No discard control is provided, so callers get null.
    return null;
  }

  @Override
  public RendererState getRendererState() {
    return volProx;
  }

  /**
   * A null function is ignored. Otherwise only the parameters that TF.getParams extracts are
   * stored, as the superimposed function, directly on the renderer's state.
   */
  public void updateTF(JSONObject transferFunction) {
    if(transferFunction == null)
      return;
    JSONObject params = TF.getParams(transferFunction);
    ((RendererStateVolumeShop)volRen.getRendererState()).setTfSup(params);
  }

  public void setVisible(boolean visible) {
  }

  public boolean isVisible() {
    return volRen.isVisible();
  }

  public IFrameable createFrameable(int width, int height) {
    // The proxy renders nothing itself, so no frameable is created.
    return null;
  }
}

/*
 * Routes renderer events for a fused display, where a superimposed volume is drawn over a base
 * volume, to one or both transfer functions of a VolumeShopRenderer. A scope field, changed by the
 * fusion.scope event, decides which volume receives window-level and transfer-function parameter
 * events. Window-level events go through an interaction handler bound to a VolumeShopFusionProxy,
 * which points edits at the superimposed function. Functions bound for the superimposed volume
 * pass through conv, which caches that volume's min/max on first use, and context-menu events add
 * fusion buttons to the result.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.fusion;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolumeShopFusion
{
  /**
   * Event ids are looked up once by name when the class loads and are compared by value in
   * handleEvent.
   */
  protected static final int eventParamsTF = EventManager.getEventId("tfParams");
  protected static final int eventActionWindowLevel = EventManager.getEventId("action.windowlevel");
  protected static final int eventContextMenu = EventManager.getEventId("contextMenu");
  protected static final int eventFusionScope = EventManager.getEventId("fusion.scope");
  protected static final int eventHandlesTF = EventManager.getEventId("tfHandles");
  
  protected VolumeShopRenderer volRen;
  protected InteractionHandlerManager ihMan;
  protected VolumeShopFusionProxy proxy;
  /**
   * Decides which volume transfer-function edits reach; it starts as Superimposed, so the base
   * function is left alone until a scope event says otherwise.
   */
  protected Scope scope;
  /**
   * Filled lazily by conv with the superimposed volume's value range and then reused; null means
   * it has not been computed yet.
   */
  protected int[] minMax;

  public VolumeShopFusion(VolumeShopRenderer volRen)
  {
    ihMan = new InteractionHandlerManager();
    scope = Scope.Superimposed;
    minMax = null;
    this.volRen = volRen;
    // The proxy wraps the renderer so that interaction handlers read and write the superimposed
    // transfer function instead of the base one.
    proxy = new VolumeShopFusionProxy(volRen);
  }
  
  /**
   * Returns true when the event is consumed here and false otherwise: for context menus,
   * Base-scope window level, Both scope and any unmatched event.
   */
  public boolean handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    if(event.getEventId() == eventFusionScope) {
      String sc = (String)event.getPayload();
      VolumeShopFusion.Scope newScope = null;
      // Any payload other than "Super" or "Both" selects Base, so an unknown string falls back to
      // the base volume.
      if(sc.equals("Super"))
        newScope = VolumeShopFusion.Scope.Superimposed;
      else if(sc.equals("Both"))
        newScope = VolumeShopFusion.Scope.Both;
      else
        newScope = VolumeShopFusion.Scope.Base;
      // The presets display is told which function to show handles for only when the scope really
      // changes: vo 0 with the base function for Base and Both, vo 1 with the superimposed
      // function for Superimposed.
      if(scope != newScope)
      {
        JSONObject tfToSend = new JSONObject();
        switch(newScope)
        {
        case Base: 
          tfToSend.put("vo", 0);
          tfToSend.put("ha", ((RendererStateVolumeShop)volRen.getRendererState()).getTf());
          break;
        case Superimposed:
          tfToSend.put("vo", 1);
          tfToSend.put("ha", ((RendererStateVolumeShop)volRen.getRendererState()).getTfSup());
          break;
        case Both:
          tfToSend.put("vo", 0);
          tfToSend.put("ha", ((RendererStateVolumeShop)volRen.getRendererState()).getTf());
        }
        IEvent handlesUpdate = EventManager.getInstance().createEvent(eventHandlesTF);
        handlesUpdate.setPayload(tfToSend);
        handlesUpdate.setDestination(null, "ch." + volRen.getChannel() + ".tf.display.presets");
        handlesUpdate.setDiscardInfo(EventDiscardInfo.Progress);
        handlesUpdate.sendAsync();
      }
      scope = newScope;
      return true; }
    if(event.getEventId() == eventContextMenu) {
      ContextMenuInfo menInfo = (ContextMenuInfo)event.getPayload();
      fillContextMenu(result, menInfo);
      // The buttons are written into the result in place, but the event is still reported as not
      // consumed.
      return false; }
    int idx;
    int target;
    String path = event.getPath();
    // For a path such as "ch.2.fuse1", idx is 4 and the digits after the five characters of
    // ".fuse" give target 1. An idx of 0 or -1 counts as no match, and a suffix that is not an
    // integer makes parseInt throw.
    if(path == null)
      idx = -1;
    else
      idx = path.indexOf(".fuse");
    if(idx > 0) {
      target = Integer.parseInt(path.substring(idx + 5));
      // A target of 0 or below is refused, so a fuse path only ever sends a conv-adjusted
      // function.
      if(target > 0)
      {
        volRen.handleParamsTF(conv((JSONObject)event.getPayload()), target, event.getDiscardInfo());
        return true;
      }
      return false;
    }
    IInteractionHandler ih;
    IInteractionHandler.Update update;
    if(event.getEventId() == eventActionWindowLevel)
    {
      // If no handler matches, ih is null and the event falls through to return false.
      ih = ihMan.getEventInteraction(proxy, event);
      if(ih != null)
        switch(scope)
        {
        case Base: 
          return false;

        case Superimposed: 
          // The handler edits the superimposed function through the proxy, and a redraw is
          // requested only when it reports a Single update.
          update = ih.handleEvent(event, undo, result);
          if(update == IInteractionHandler.Update.Single)
            volRen.updateRequest();
          return true;

        case Both: 
          // In Both scope the handler still applies its change, but false keeps the event
          // unconsumed.
          ih.handleEvent(event, undo, result);
          return false;
        }
    }
    else
    if(event.getEventId() == eventParamsTF)
      switch(scope)
      {
      // The base volume takes the function as it comes; conv fits it to the superimposed one.
      case Base: 
        volRen.handleParamsTF((JSONObject)event.getPayload(), 0, event.getDiscardInfo());
        return true;

      case Superimposed: 
        volRen.handleParamsTF(conv((JSONObject)event.getPayload()), 1, event.getDiscardInfo());
        return true;

      case Both: 
        // The base takes the function as it comes, the superimposed volume its own adjusted copy.
        volRen.handleParamsTF((JSONObject)event.getPayload(), 0, event.getDiscardInfo());
        volRen.handleParamsTF(conv((JSONObject)event.getPayload()), 1, event.getDiscardInfo());
        return false;
      }
    return false;
  }
  
  /**
   * Fits a transfer function to the superimposed volume's value range, and a null function passes
   * through as null. The range is taken from the superimposed instance on the first call only and
   * reused after that.
   */
  protected JSONObject conv(JSONObject tf) {
    if(tf == null)
      return null;
    if(minMax == null)
      minMax = TransferFunction.computeMinMax(volRen.getSupInstance());
    return TransferFunction.adjustPreset(minMax, tf, volRen.getSupInstance());
  }
  
  protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {
    JSONObject tfSection = (JSONObject)result.get("TransferFunction");
    // If the result has no TransferFunction section, no fusion buttons are added.
    if(tfSection == null)
      return;
    JSONArray tfBtns = tfSection.getJSONArray("btns");
    JSONArray fusionBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, volRen, "fuse", "Fusion", EventManager.getInstance().getSessionId());
    for(int i = 0; i < fusionBtns.length(); i++)
    {
      JSONObject fusionBtn = fusionBtns.getJSONObject(i);
      // Each fusion button is tagged for top placement and appended after the buttons already in
      // the section.
      fusionBtn.put("loc", "top");
      tfBtns.put(tfBtns.length(), fusionBtn);
    }

  }

  /**
   * Base sends edits to the base volume only and Superimposed to the overlay only; Both sends
   * parameters to both and handles window level without consuming it.
   */
  public static enum Scope {Base,
    Superimposed,
    Both;
  }

}

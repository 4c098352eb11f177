package com.dalvelia.renderer.img.state;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IBlendingDescr;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.json.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View state of a renderer: transfer function params and trafo stack. Changes reach the renderer
 * through the hooks updateTf and updateTrafoStack, which subclasses override.
 */
public class RendererState implements Cloneable {

	protected static final int eventHandlesTF = EventManager.getEventId("tfHandles");

	protected JSONObject tf;
	protected JSONObject initialTf;
	protected TrafoStack tStack;
	protected IRendererStateProvider provider;

	public JSONObject getTf() {
		return tf;
	}

	/**
	 * Replaces the transfer function; a copy is kept for resetTf.
	 */
	public void setTf(JSONObject tf) {
		this.tf = tf;
		// The copy keeps later edits to the caller's tf from changing what resetTf restores.
		initialTf = copy(tf);
		updateTf();
	}

	/**
	 * Changes the transfer function during an interaction; resetTf still goes back to the last one set.
	 */
	public void adjustTf(JSONObject tf) {
		// initialTf is left alone, so resetTf can undo interactive changes.
		this.tf = tf;
		updateTf();
	}

	/**
	 * Goes back to the transfer function last given to setTf and tells the preset display of the
	 * channel ("tfHandles" to "ch.&lt;chan&gt;.tf.display.presets"; chan null: nobody).
	 */
	public void resetTf(String chan) {
		// Before any setTf there is nothing to go back to, and no event is sent.
		if (initialTf == null)
			return;
		// Copied again, so resetTf can be repeated after tf is edited.
		tf = copy(initialTf);
		updateTf();
		if (chan != null) {
			IEvent e = EventManager.getInstance().createEvent(eventHandlesTF);
			// Always volume -1 (single) and target "front"; no "ds" is sent.
			e.setPayload(new JSONObject().put("vo", -1).put("ha", tf).put("target", "front"));
			e.setDestination(null, "ch." + chan + ".tf.display.presets");
			e.sendAsync();
		}
	}

	/**
	 * Hook after the transfer function changed; nothing to do here.
	 */
	public void updateTf() {
	}

	public TrafoStack getTrafoStack() {
		return tStack;
	}

	public void setTrafoStack(TrafoStack tStack) {
		this.tStack = tStack;
		updateTrafoStack();
	}

	/**
	 * Hook after the trafo stack changed; nothing to do here.
	 */
	protected void updateTrafoStack() {
	}

	/**
	 * @param provider the owner of this state (a clone has none)
	 */
	public void setRendererProvider(IRendererStateProvider provider) {
		this.provider = provider;
	}

	/**
	 * Sets this state between the key frames prev and next (factor 0..1, linear, so the outer
	 * neighbours are not needed): the positions, opacities and colours of the transfer functions
	 * where both have the same points (else those of the nearer frame, whose other params are
	 * taken), and the view of the trafo stacks when both frames have one.
	 */
	public void blend(RendererState prev, RendererState next, RendererState prevPrev, RendererState nextNext,
			double factor, IBlendingDescr bdscr) {
		JSONObject a = prev.getTf(), b = next.getTf();
		// The nearer frame's params: a factor below 0.5 takes prev, 0.5 and above takes next. If
		// both are null, tf becomes null.
		tf = copy(factor < 0.5 ? a : b);
		if (a != null && b != null && a.has("TF") && b.has("TF")) {
			// Alphas are interpolated: 0.2 and 0.6 at factor 0.25 give 0.3.
			tf.getJSONObject("TF").put("Alpha", lerp(TF.getAlphas(a), TF.getAlphas(b), factor));
			// Colour arrays of different lengths fall back to the nearer frame inside lerp.
			TF.setColors(tf, (JSONArray)lerp(TF.getColors(a), TF.getColors(b), factor));
		}
		updateTf();
		// Only when all three stacks exist; otherwise the view is left unchanged.
		if (tStack != null && prev.tStack != null && next.tStack != null) {
			tStack.blend(prev.tStack, next.tStack, factor);
			updateTrafoStack();
		}
	}

	protected static Object lerp(Object a, Object b, double f) {
		if (a instanceof Number && b instanceof Number)
			return ((Number)a).doubleValue() * (1 - f) + ((Number)b).doubleValue() * f;
		// Element-wise only for arrays of equal length. Any other pair takes the nearer value, and
		// an array taken this way is copied so the result shares nothing.
		if (a instanceof JSONArray && b instanceof JSONArray && ((JSONArray)a).length() == ((JSONArray)b).length()) {
			JSONArray r = new JSONArray();
			for (int i = 0; i < ((JSONArray)a).length(); i++)
				r.put(lerp(((JSONArray)a).get(i), ((JSONArray)b).get(i), f));
			return r;
		}
		Object o = f < 0.5 ? a : b;
		return o instanceof JSONArray ? JSONUtil.clone((JSONArray)o) : o;
	}

	/**
	 * Deep copy: own transfer functions and trafo stack, no owner, so changes to the copy reach no renderer.
	 */
	@Override
	public RendererState clone() {
		try {
			RendererState c = (RendererState)super.clone();
			c.tf = copy(tf);
			c.tStack = tStack == null ? null : tStack.clone(null);
			c.provider = null;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static JSONObject copy(JSONObject o) {
		return o == null ? null : JSONUtil.clone(o);
	}
}

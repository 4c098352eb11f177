package com.dalvelia.renderer.trafo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector2d;

/**
 * A named view of a trafo stack ("vol.orientation", "vol.rot", "img.trans", "img.zoom"). A change
 * made through a view changes the stack's matrices and raises its pixel ticket; changes lock the
 * stack.
 */
public abstract class TrafoView {

	/**
	 * The owning stack; copy makes a view that refers to another stack.
	 */
	protected final TrafoStack stack;

	protected TrafoView(TrafoStack stack) {
		this.stack = stack;
	}

	/**
	 * Called by the view after it changed (with the stack locked).
	 */
	protected final void changed() {
		// Raises the stack's pixel ticket, so renderers see that a repaint is due.
		stack.changed();
	}

	/**
	 * Multiplies this view's transform onto m from the left. free is the display space (pixels)
	 * that the fit of the volume leaves in x and y.
	 */
	protected abstract void apply(Matrix4d m, Vector2d free);

	/**
	 * Back to the default view; views without a user setting keep their state.
	 */
	protected void reset() {
	}

	/**
	 * Sets this view between the same views prev and next of two key frames (factor 0..1).
	 */
	protected abstract void blend(TrafoView prev, TrafoView next, double factor);

	/**
	 * Independent copy of this view for the given stack.
	 */
	protected abstract TrafoView copy(TrafoStack owner);
}

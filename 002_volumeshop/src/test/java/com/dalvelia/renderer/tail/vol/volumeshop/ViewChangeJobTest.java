/*
 * Changes view settings on a started renderer and checks the properties the server then holds. A
 * 90° rotation alters the viewing transformation, and the cropping box, hybrid weight and
 * background are sent. A reset restores the defaults. While primary rendering is suppressed, a
 * background change is not sent.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.vecmath.Matrix4d;

import org.junit.jupiter.api.Test;

import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;
import com.dalvelia.renderer.vol.cropping.CroppingBox;
import com.dalvelia.renderer.vol.trafo.rot.ObjectSpaceRotation;

import volumeshop.standin.StandInServer;

/** Viewing transformation, cropping box, hybrid weight, background and invert, reset, suppressed rendering. */
class ViewChangeJobTest {

	@Test
	void viewChangesReachTheServer() throws Exception {
		TailFixture f = new TailFixture().start();
		StandInServer.Stream s = f.stream();
		RendererStateVolumeShop state = (RendererStateVolumeShop) f.ren.getRendererState();
		// The default viewing transformation, compared again after reset.
		Object view = s.getProperty("PrimaryVolRen", "Viewing Transformation");
		Matrix4d rot = new Matrix4d();
		rot.rotZ(Math.PI / 2);
		((ObjectSpaceRotation) f.ren.getTrafoStack().createTrafoView("vol.rot")).setRotationMatrix(rot);
		// The state takes the stack, so the rotation reaches the server on the next updateRequest.
		state.setTrafoStack(f.ren.getTrafoStack());
		CroppingBox box = state.getCroppingBox().clone();
		// Relative 0.5 of the 40 columns moves the left plane to x = 20, as the minimum below
		// shows.
		box.getPlane("Left").setRelative(0.5);
		box.recalc();
		state.setCroppingBox(box);
		state.setHybridWeight(0.25);
		// 0x336699 splits into 51, 102 and 153, plus an alpha of 255.
		f.ren.setBackground(0x336699);
		f.ren.updateRequest();
		assertNotEquals(view, s.getProperty("PrimaryVolRen", "Viewing Transformation"));
		assertEquals(true, s.getProperty("PrimaryVolRen", "Use Cropping Box"));
		assertEquals("{maximum={x=39, y=39, z=39}, minimum={x=20, y=0, z=0}}", String.valueOf(s.getProperty("PrimaryVolRen", "Cropping Box")));
		assertEquals(0.25, s.getProperty("PrimaryVolRen", "DVR/MIP"));
		assertEquals(List.of(51, 102, 153, 255), s.getProperty("Primary", "Background Color"));

		f.ren.invertBackground();
		// The two inversions cancel, so only the reset decides the colour checked below.
		f.ren.invertBackground();
		f.ren.reset();
		f.ren.updateRequest();
		// The reset gives a white background, the default view, and the full box with minimum x
		// back at 0.
		assertEquals(List.of(255, 255, 255, 255), s.getProperty("Primary", "Background Color"));
		assertEquals(view, s.getProperty("PrimaryVolRen", "Viewing Transformation"));
		assertEquals("{maximum={x=39, y=39, z=39}, minimum={x=0, y=0, z=0}}", String.valueOf(s.getProperty("PrimaryVolRen", "Cropping Box")));

		// Checked before suppression, with the live server answering true.
		assertEquals(true, VolumeShopStart.send(f.ren, "secondaryCapturePossible", null).get("ren0"));
		VolumeShopStart.send(f.ren, "suppressPrimaryRendering", true);
		f.ren.setBackground(0);
		f.ren.updateRequest();
		// Background 0 was not sent, so the server still has the white set by the reset.
		assertEquals(List.of(255, 255, 255, 255), s.getProperty("Primary", "Background Color"));
		f.ren.finish();
	}
}

/*
 * Checks the volume built from a small synthetic series: volume() makes three slices and runs
 * VolumeUtil.getVolume, fetchVolume and then fillVolume on one event session, and the test checks
 * voxels, scales, value rescaling, bricks and the build events. A second build from fresh but
 * equal instances is expected to return the same volume object.
 */
package com.dalvelia.renderer.vol;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

public class VolumeTest
{
	/**
	 * The component is named getDicomObject so that its accessor implements
	 * IInstance.getDicomObject; no reference check is given.
	 */
	record Inst(DicomObject getDicomObject) implements IInstance {
		public IReferenceCheck getReferenceCheck() { return null; }
	}

	/**
	 * Filled volume of 40 x 2 x 3 voxels, stored value x + 100*slice (12 bits, intercept -1024);
	 * pixels 0.5 mm, slices 2.5 mm apart, handed in last slice first.
	 */
	public static IVolume volume() {
		List<IInstance> insts = new ArrayList<IInstance>();
		// Slices are added from z = 2 down to 0, so the checks below only pass if the volume
		// orders them by position rather than by input order.
		for (int z = 2; z >= 0; z--) {
			BasicDicomObject o = new BasicDicomObject();
			o.putInt(Tag.Rows, VR.US, 2);
			o.putInt(Tag.Columns, VR.US, 40);
			o.putInt(Tag.BitsStored, VR.US, 12);
			o.putDouble(Tag.RescaleIntercept, VR.DS, -1024);
			o.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] {1, 0, 0, 0, 1, 0});
			o.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] {0, 0, 2.5 * z});
			o.putDoubles(Tag.PixelSpacing, VR.DS, new double[] {0.5, 0.5});
			o.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3");
			o.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3." + z);
			short[] px = new short[80];
			for (int i = 0; i < 80; i++)
				px[i] = (short) (i % 40 + 100 * z);
			o.putShorts(Tag.PixelData, VR.OW, px);
			insts.add(new Inst(o));
		}
		EventManager man = EventManager.createSession("volume");
		IVolume vol = VolumeUtil.getVolume(new FilteredImageSet(), insts);
		vol.fetchVolume(man);
		vol.fillVolume(man);
		return vol;
	}

	@Test
	void buildsSharedSortedVolumeWithBricksAndEvents() throws Exception {
		IVolume vol = volume();
		assertSame(vol, volume());
		// Voxel (7, 1, 2) is expected to come from the slice at 5 mm: 7 + 100 * 2 = 207.
		assertEquals(207, vol.getStoredValue(7, 1, 2));
		// The 2.5 mm slice distance over 0.5 mm pixels gives 5.
		assertEquals(5f, vol.getZScale());
		// A stored 1024 plus the intercept -1024 is 0.
		assertEquals(0, vol.getValueTrafo().st2da(1024));
		IBrickIterator bricks = vol.getBrickIterator();
		assertEquals(2, bricks.getAvailability().cardinality());
		// 231 = 31 + 200 is the largest stored value in columns 0 to 31, and 239 = 39 + 200 the
		// largest in columns 32 to 39, so two bricks split at column 32 are expected, with their
		// maxima given after the intercept.
		assertEquals(231 - 1024, bricks.getMaxVal(0));
		assertEquals(239 - 1024, bricks.getMaxVal(1));
		ScaleTo16Bit s = vol.getScalingTo16bit();
		assertEquals(500, s.scaledToOriginal(Math.round((500 - s.getOffset() + 1) * s.getScale())));

		// registered after filling, as VolumeShopInit does
		LinkedBlockingQueue<IEvent> got = new LinkedBlockingQueue<IEvent>();
		EventManager.getInstance().register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) { got.add(event); }
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		}), vol.getEventPath());
		for (String name : List.of("createBrickedVolume", "successBrick", "successVolume")) {
			IEvent e = got.poll(5, TimeUnit.SECONDS);
			assertEquals(name, EventManager.getEventName(e.getEventId()));
			assertSame(vol, e.getPayload());
		}
	}
}

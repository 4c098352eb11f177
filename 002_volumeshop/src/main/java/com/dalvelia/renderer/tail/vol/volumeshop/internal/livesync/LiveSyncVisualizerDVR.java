/*
 * Reorients a direct volume rendering so that a point picked in another view becomes visible and
 * centred. showPosition filters incoming live-sync events, and setView sweeps 360 ray directions
 * around the display Y axis from the point. It keeps the longest run of directions whose ray
 * through the cropped volume is not blocked, rotates the object by the middle of that run and pans
 * the image so the point lands at the display centre. The stop criteria and line iterator are
 * rebuilt only when the transfer-function ticket changes.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.livesync;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.livesync.LiveSyncVisualizer;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.ILineIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.cropping.CroppingBox;
import com.dalvelia.renderer.vol.trafo.rot.ObjectSpaceRotation;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.json.JSONObject;

public class LiveSyncVisualizerDVR extends LiveSyncVisualizer
{
    protected VolumeShopRenderer ren;
    protected TrafoStack tStack;
    protected IVolume vol;
    protected ObjectSpaceRotation objRot;
    protected ImageSpaceTranslation imgTrans;
    /**
     * Starts at -1 so the first setView with a different ticket builds stop and itr, which stay
     * null until then.
     */
    protected int tfTicket = -1;
    protected VisibleStopCriteria stop;
    protected ILineIterator itr;

    public LiveSyncVisualizerDVR(VolumeShopRenderer ren)
    {
        this.ren = ren;
        tStack = ren.getTrafoStack();
        vol = ren.getVolume();

        // rotation and pan views
        objRot = (ObjectSpaceRotation) tStack.createTrafoView("vol.rot");
        imgTrans = (ImageSpaceTranslation) tStack.createTrafoView("img.trans");
    }

    public boolean showPosition(Object[] pl, EventDiscardInfo ed, CroppingBox crop, JSONObject currentTf, int currentTfTicket,
            double hybridWeight)
    {
        // Payload slot 0 is the sender's display-set number and slot 1 the live point; events from
        // this renderer's own display set are ignored.
        int dsNr = (Integer) pl[0];
        if (dsNr == ren.getDisplaySetNr())
        {
            return false;
        }
        if (ed == EventDiscardInfo.Start)
        {
            return setView((Point3dFoR) pl[1], crop, currentTf, currentTfTicket, hybridWeight);
        } else if (ed == EventDiscardInfo.Progress)
        {
            return setView((Point3dFoR) pl[1], crop, currentTf, currentTfTicket, hybridWeight);
        } else if (ed == EventDiscardInfo.End)
        {
            // The end of the interaction changes nothing but reports success.
            return true;
        }
        return false;
    }

    /**
     * A half-open run [fr, to) of clear angles in degrees; fr can go negative when a run wrapping
     * past 0 is merged.
     */
    protected static class VisInterv
    {
        public int fr, to;

        public VisInterv(int fr, int to)
        {
            this.fr = fr;
            this.to = to;
        }

        public int length()
        {
            return to - fr;
        }
    }

    protected boolean setView(Point3dFoR livePoint, CroppingBox crop, JSONObject currentTf, int currentTfTicket, double hybridWeight)
    {
        if (Double.isNaN(livePoint.x)) return false;
        // checkFor, from the base class, can replace the point or reject it with null; a NaN x or
        // a null point leaves the view unchanged.
        livePoint = checkFor(tStack, livePoint);
        if (livePoint == null) return false;
        // Rebuilding only on a new ticket keeps the lookup table and iterator across drag events;
        // a non-VOLUME mode returns before the ticket is stored, so the check repeats on the next
        // event.
        if (tfTicket != currentTfTicket)
        {
            String renMode = currentTf.getString("RenderingMode");
            if (!renMode.equals("VOLUME")) return false;
            stop = new VisibleStopCriteria(currentTf, vol);
            itr = ren.getVolume().getLineIterator(0, stop);
            tfTicket = currentTfTicket;
        }

        Point3d ori = new Point3d(livePoint);
        // Rays are cast in data space, so the patient-space point is mapped back first.
        tStack.getPatientSpaceTrafo().getPatientToData().transform(ori);
        Matrix4d di2da = tStack.getDisplayToData();

        Vector3d dir = new Vector3d(0, 0, -1);
        di2da.transform(dir);

        // visible check
        double xMin = crop.getXFrom();
        double xMax = crop.getXTo();
        double yMin = crop.getYFrom();
        double yMax = crop.getYTo();
        double zMin = crop.getZFrom();
        double zMax = crop.getZTo();

        // unobstructed angle ranges
            List<VisInterv> interv = new ArrayList<VisInterv>();
        
        // rot
        Matrix4d rot = new Matrix4d();
        int currLen = 0;
        int currFr = -1;
        // Each degree rotates display -z about the display Y axis and then maps it into data
        // space, so angle 0 is the current viewing direction.
        for (int i = 0; i < 360; i++)
        {
            // rot
            rot.setIdentity();
            rot.rotY(Math.toRadians(i));

            dir.x = 0;
            dir.y = 0;
            dir.z = -1;
            rot.transform(dir);
            di2da.transform(dir);

            // An Integer.MAX_VALUE distance, which VisibleStopCriteria.finish returns when the ray
            // is not blocked, counts as clear; consecutive clear angles are gathered into runs.
            int dist = itr.distance(ori, dir, stop.getLut(), xMin, yMin, zMin, xMax, yMax, zMax);
            if (dist == Integer.MAX_VALUE)
            {
                if (currLen == 0)
                {
                    currFr = i;
                }
                currLen++;
            } else if (currLen > 0)
            {
                interv.add(new VisInterv(currFr, currFr + currLen));
                currLen = 0;
            }
        }

        // last
        if (currLen > 0) interv.add(new VisInterv(currFr, currFr + currLen));

        // overlapp
        if (interv.size() > 1 && interv.get(0).fr == 0 && interv.get(interv.size() - 1).to == 360)
        {
            // A run wrapping through 0 is merged into the first entry: runs [0,20) and [350,360)
            // make the first one [-10,20), 30 long, while the shorter last entry stays in the
            // list.
            interv.get(0).fr = interv.get(interv.size() - 1).fr - 360;
        }

        // longest
        int lLen = 0;
        int lFr = -1;
        for (int i = 0; i < interv.size(); i++)
        {
            VisInterv inter = interv.get(i);
            if (inter.length() > lLen)
            {
                lLen = inter.length();
                lFr = inter.fr;
            }
        }
        if (lLen == 0) return false;
        // Middle of the longest run with integer halving: for [-10,20), 30 long, visDeg = -10 +
        // 29/2 = -10 + 14 = 4 degrees.
        double visDeg = lFr + (lLen - 1) / 2;
        // Already facing a visible direction (within one degree, or the whole circle is clear), so
        // the view is left unchanged.
        if (Math.abs(visDeg) < 1 || lLen == 360) return false;

        // rot
        rot.setIdentity();
        // The object is turned further by the negative angle around the live point so the clear
        // direction faces the viewer (the angle was measured from the current view).
        rot.rotY(-Math.toRadians(visDeg));
        // rot = R(-visDeg)·current, so the new turn is applied on top of the existing object
        // rotation, about the live point set as centre next.
        rot.mul(objRot.getRotationMatrix());
        objRot.setRotationCenterObj(ori);
        objRot.setRotationMatrix(rot);

        // pan
        Point3d offPt = new Point3d(ori);
        tStack.getDataToDisplay().transform(offPt);
        // Offset that moves the projected point to the display centre; e.g. width 512 and
        // projected x 300 give offX = 256 - 300 = -44, which is added to the current pan.
        double offX = (tStack.getDispWidth()/2)-offPt.x;
        double offY = (tStack.getDispHeight()/2)-offPt.y;
        Vector2d offOri = imgTrans.getDisplaySpaceOffset();
        Vector2d offVec = new Vector2d(offOri.x+offX, offOri.y+offY);
        imgTrans.setDisplaySpaceOffset(offVec);
        
        // The renderer is notified only after both rotation and pan are set.
        ren.tStackUpdated();

        return true;
    }

}

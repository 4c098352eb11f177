/*
 * Collects debug geometry for a live-sync view search and sends it as markup. The constructor
 * caches the data-to-patient matrix and creates a JSON object that holds a "lines" array and the
 * display-set number. add and setViewDir then store segments in patient coordinates, setIntervall
 * records a range, and publish sends the whole object in one event.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.livesync;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveSyncDbgVisualizer
{
    protected static final int eventModifyMarkup = EventManager.getEventId("modifyMarkup");

    protected TrafoStack tStack;
    protected Point3dFoR lPt;
    protected Matrix4d da2pa;

    protected JSONObject dbgInfo;
    protected JSONArray lines;

    public LiveSyncDbgVisualizer(TrafoStack tStack, int dsNr, Point3dFoR lPt)
    {
        dbgInfo = new JSONObject();
        lines = new JSONArray();

        this.tStack = tStack;
        this.lPt = lPt;
        da2pa = tStack.getPatientSpaceTrafo().getDataToPatient();
        // The lines array is held by reference, so segments added later by add are part of dbgInfo
        // when it is published.
        dbgInfo.put("lines", lines);
        dbgInfo.put("dsNr", dsNr);
    }

    public void add(Point3d ori, Vector3d dist, int start, int end)
    {
        // Integer.MAX_VALUE is what a clear ray reports as its distance, so such a ray is drawn as
        // a fixed 500-step segment instead.
        if(end == Integer.MAX_VALUE) end = 500;

        // The start point is ori + start·dist, mapped into patient space; e.g. start 3 with dist
        // (0,0,-1) from (10,10,10) gives (10,10,7) in data space before the mapping.
        Point3d st = new Point3d(dist);
        st.scaleAdd(start, ori);
        da2pa.transform(st);

        Point3d ed = new Point3d(dist);
        ed.scaleAdd(end, ori);
        da2pa.transform(ed);

        lines.put(createLine(st, ed));
    }

    public void setIntervall(int fr, int to)
    {
        dbgInfo.put("fr", fr);
        dbgInfo.put("to", to);
    }

    public void setViewDir(Point3d ori, TrafoStack tStack)
    {
        // The view direction is display -z mapped into data space through the given stack; the
        // segment runs from ori 100 units along it, and both ends are converted to patient space.
        Vector3d dir = new Vector3d(0, 0, -1);
        tStack.getDisplayToData().transform(dir);

        Point3d st = new Point3d(ori);
        da2pa.transform(st);

        Point3d ed = new Point3d(dir);
        ed.scaleAdd(100, ori);
        da2pa.transform(ed);

        dbgInfo.put("dir", createLine(st, ed));
    }

    private JSONArray createLine(Point3d st, Point3d ed)
    {
        // Flat six-number array: start x, y, z followed by end x, y, z.
        JSONArray line = new JSONArray();
        line.put(st.x).put(st.y).put(st.z);
        line.put(ed.x).put(ed.y).put(ed.z);
        return line;
    }

    public void publish()
    {
        IEvent modify = EventManager.getInstance().createEvent(eventModifyMarkup);
        modify.setPayload(new Object[]{ 8, 0, lPt, dbgInfo });

        modify.setDestination(null, "markup.handler");
        modify.sendSync();
    }

}

/*
 * Decides when a ray through the volume counts as blocked, using opacity from a lookup table built
 * from the transfer function. For each ray, initial resets the state and stop composites each
 * sample's alpha front to back until it passes 0.85. finish then returns the stop position when
 * the ray is blocked, or Integer.MAX_VALUE when it stayed clear.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.livesync;

import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.picking.IPickingStopCriteria;
import com.dalvelia.renderer.vol.IVolume;

import org.json.JSONObject;

public class VisibleStopCriteria implements IPickingStopCriteria
{
    protected int maxLength;
    protected int[] lut;
    protected double alpha = 0;
    protected int in = -1;
    protected boolean blocked = true;

    public VisibleStopCriteria(JSONObject tf, IVolume vol)
    {
        int[] rgb = null;
        LookupTable lookupTable = LookupTable.createLut(rgb, tf, vol, null);
        lut = lookupTable.getRgb();
    }

    @Override
    public void setMaxLength(int value)
    {
        maxLength = value;
    }

    @Override
    public int[] getLut()
    {
        return lut;
    }

    public int getMaxLength()
    {
        return Integer.MAX_VALUE;
    }

    public boolean initial(int pos, int value)
    {
        alpha = 0;
        in = -1;
        return false;
    }

    public boolean stop(int value)
    {
        // Alpha is the top byte of the ARGB lookup value, scaled to 0..1.
        int a_val = (value & 0xff000000) >> 24 & 0xff;
        double a = a_val / 255d;
        // skip leading semi-transparent samples, counting them in "in"
        if (in< 0)
        {
            // Once the leading run ends, in holds the number of samples read up to and including
            // the first one outside 0.15–0.85; e.g. two semi-transparent samples then an opaque
            // one leave in = 3. The skipped samples add no opacity.
            in--;
            if (a > 0.15 && a < 0.85) return false;
            in = -1 - in;
        }
        // Front-to-back compositing: alpha 0.5 then 0.5 gives 0.75, and a third 0.5 gives 0.875,
        // which exceeds 0.85 and stops the ray.
        alpha += a * (1 - alpha);
        blocked = alpha > 0.85;
        return blocked;
    }

    public int finish(int pos)
    {
        if (blocked) return pos;
        return Integer.MAX_VALUE;
    }

    public int getStart()
    {
        return in;
    }
}

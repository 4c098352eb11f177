/*
 * Keeps the server's mask rendering in step with which masks are available and enabled and with
 * the current transfer function. State arrives from three sources: the size notification, a new
 * transfer function and a "masks.available" event. Each funnels into the synchronized updateMasks,
 * which collects matching masks, creates an upload handler if needed and has the masks uploaded.
 * It then switches mask use on or off, widens the channel count, queues one transfer-function
 * command per uploaded mask and optionally flushes the stream. The first non-null availability
 * event also releases threads blocked in waitForInitializationDone.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.masks;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.TFChannelCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.TFCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.TFMaskCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.UseMasks;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IMask;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
 * Uploads the available masks and sets up their transfer functions on the server stream.
 */
public class AvailableMaskHandler implements IImageSetHandler
{
    protected static final int eventMskAvail = EventManager.getEventId("masks.available");

    /**
     * Null until the first availability set arrives; afterwards the same set is cleared and
     * refilled under the object lock.
     */
    protected Set<String> availableMasks;
    protected boolean initDone = false;

    protected ServerStream stream;
    protected UploadMaskHandler upl;
    protected IVolume vol;
    protected IVolume volSup;
    protected String volKey;
    protected JSONObject currentTf;
    /**
     * Set once by notifySizeSet; updateMasks does nothing before that.
     */
    protected boolean sizeSet = false;

    /** Enabled masks of the volume, filtered by the available ids if given. */
    public static List<IMask> collectMasks(IVolume vol, Set<String> availableMasks)
    {
        // Unchecked casts: each add-on is expected to be a list of masks, and either may be
        // absent.
        List<IMask> bMasks = (List<IMask>) vol.getAddOn("bitmasks");
        List<IMask> sMasks = (List<IMask>) vol.getAddOn("smoothmasks");

        int allMasksCount = (bMasks == null ? 0 : bMasks.size()) + (sMasks == null ? 0 : sMasks.size());
        // Null means the volume carries no masks at all; when masks exist but all are disabled,
        // the result is an empty list instead.
        if (allMasksCount == 0) return null;

        // instance & filter
        List<IMask> allMasks = new ArrayList<IMask>(allMasksCount);
        {
            // Smooth masks are added before bit masks, and the filtered list keeps that order.
            if (sMasks != null)
            {
                for (int i = 0; i < sMasks.size(); i++)
                {
                    if (sMasks.get(i).getProperties().isEnabled())
                    {
                        allMasks.add(sMasks.get(i));
                    }
                }
            }
            if (bMasks != null)
            {
                for (int i = 0; i < bMasks.size(); i++)
                {
                    if (bMasks.get(i).getProperties().isEnabled())
                    {
                        allMasks.add(bMasks.get(i));
                    }
                }
            }
        }

        // A null id set skips filtering and returns every enabled mask.
        if (availableMasks == null)
        {
            return allMasks;
        }

        // filter by available
        List<IMask> filtered = new ArrayList<IMask>(allMasksCount);
        {
            for (int i = 0; i < allMasks.size(); i++)
            {
                IMask m = allMasks.get(i);
                if (availableMasks.contains(m.getId()))
                {
                    filtered.add(m);
                }
            }
        }

        return filtered;
    }

    public void init(IVolume vol, IVolume volSup, ServerStream stream, UploadMaskHandler upl)
    {
        this.stream = stream;
        this.vol = vol;
        this.volSup = volSup;
        this.volKey = vol.getKey();
        this.upl = upl;
    }

    public void notifySizeSet(boolean flush)
    {
        // Only the first call triggers an update; later calls return at once.
        if (sizeSet) return;
        sizeSet = true;
        try
        {
            updateMasks(flush);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The image-set callbacks below are empty or return 0; the handler acts only through events
     * and the server stream.
     */
    public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori, Vector3d col,
            Vector3d row, Vector3d slc)
    {
    }

    public void paint(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap,
            Map<String, Object> params, int xDisplace, int yDisplace)
    {
    }

    public void meta(JSONObject content)
    {
    }

    public void secondaryCapture(DicomObject sc, Map<String, Object> params)
    {
    }

    public int getStatePixBTicket()
    {
        return 0;
    }

    public int getStatePixFTicket()
    {
        return 0;
    }

    public int getStateMetaTicket()
    {
        return 0;
    }

    public void shrink()
    {
    }

    public void finish()
    {
    }

    public Set<String> getAvailable()
    {
        return availableMasks;
    }

    public UploadMaskHandler getUploadHandler()
    {
        return upl;
    }

    public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
    {
        if (event.getEventId() == eventMskAvail)
        {
            // The payload is the set of available mask ids; a null payload changes nothing,
            // because updateMaskAvailable returns on null.
            Set<String> available = (Set<String>) event.getPayload();
            try
            {
                updateMaskAvailable(available, true);
            }
            catch (Exception e)
            {
                System.out.println("{" + EventManager.getInstance().getSessionId() + "} No Maskhandling possible: "
                        + e.getMessage());
            }

            // Only the first event with a non-null payload marks initialization and wakes waiters;
            // every other event returns null.
            if (!initDone && event.getPayload() != null)
            {
                synchronized (AvailableMaskHandler.this)
                {
                    initDone = true;
                    AvailableMaskHandler.this.notifyAll();
                }
                return IInteractionHandler.Update.Single;
            }
        }
        return null;
    }

    public void waitForInitializationDone()
    {
        // initDone is read again under the lock, where handleEvent sets it and calls notifyAll, so
        // a wake-up between the two checks is not lost.
        if (!initDone)
        {
            synchronized (AvailableMaskHandler.this)
            {
                if (!isInitDone()) try
                {
                    // Waits at most 300000 ms (five minutes); on timeout it returns with initDone
                    // possibly still false.
                    AvailableMaskHandler.this.wait(300000);
                }
                catch (final Throwable th)
                {
                    th.printStackTrace();
                }
            }
        }
    }

    public boolean isInitDone()
    {
        return initDone;
    }

    public void updateMaskTFs(JSONObject newTF, boolean flush)
    {
        // The new transfer function is stored even when the update that follows is skipped or
        // fails, so later updates use it.
        currentTf = newTF;
        try
        {
            updateMasks(flush);
        }
        catch (Exception e)
        {
            System.out.println("{" + EventManager.getInstance().getSessionId() + "} No Maskhandling possible: "
                    + e.getMessage());
        }
    }

    public void updateMaskAvailable(Set<String> available, boolean flush)
    {
        if (available == null) return;
        synchronized (this)
        {
            // The contents are replaced, so the set reflects only the latest event.
            if (availableMasks == null) availableMasks = new HashSet<String>();
            availableMasks.clear();
            availableMasks.addAll(available);
        }
        try
        {
            updateMasks(flush);
        }
        catch (Exception e)
        {
            System.out.println("{" + EventManager.getInstance().getSessionId() + "} No Maskhandling possible: "
                    + e.getMessage());
        }
    }

    /**
     * Does nothing until the size is set, a stream and transfer function exist, and some masks are
     * available (or masks shown before are to be switched off); each missing step is retried on
     * the next call.
     */
    protected synchronized void updateMasks(final boolean flush) throws Exception
    {
        if (!sizeSet) return;

        // assure init
        if (stream == null) return;

        if (currentTf == null) return;
        if (availableMasks == null || (availableMasks.isEmpty() && !useMasks)) return;

        // Null only when the volume has no masks at all.
        final List<IMask> masks = collectMasks(vol, availableMasks);
        if (masks == null) return;

        // assure uploader and uploaded masks
        assureUploader(flush);
        // stateChannels and stateTF read the uploader's channels and uploaded masks, so creating
        // the uploader and uploading run first.
        stateUploaded(masks);

        // SERVER (use): what is used
        stateUse(!availableMasks.isEmpty());

        // SERVER (channel): are enough channels available
        stateChannels();

        // CLIENT (tf)
        stateTF(availableMasks);

        // Commands queued by the steps above are sent only when flush is true; otherwise they wait
        // for a later flush.
        if (flush) stream.flush();
    }

    protected boolean assureUploader(boolean sync) throws Exception
    {
        if (upl == null)
        {
            // Created on the first update that gets this far, through the stream's context, then
            // initialised and flushed with the caller's flush flag as the sync argument.
            upl = stream.getContext().createMaskHandler(vol, volSup, volKey);
            upl.init(stream);
            stream.flush(sync);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The last mask-use state sent to the server; a command goes out only when the wanted state
     * differs from it.
     */
    private boolean useMasks = false;

    private boolean stateUse(boolean masksDisplayed)
    {
        if (useMasks != masksDisplayed)
        {
            if (masksDisplayed)
            {
                stream.addCommand(new UseMasks(volKey, true));
                useMasks = true;
            } else if (!masksDisplayed)
            {
                stream.addCommand(new UseMasks(volKey, false));
                useMasks = false;
            }
            return true;
        }
        return false;
    }

    private boolean stateUploaded(List<IMask> masks)
    {
        // All Masks uploaded?
        int m;
        // m stops at the first collected mask that has no channel; reaching the end means all of
        // them are uploaded.
        for (m = 0; m < masks.size(); m++)
        {
            // single missing makes reupload necessary
            if (upl.getChannelForMask(masks.get(m)) < 0) break;
        }
        // Even when everything is present, an uploaded mask that is now disabled forces a new
        // upload; a true result means updateMasks was called on the uploader.
        if (m == masks.size())
        {
            // all uploaded masks still enabled?
            List<IMask> uplMasks = upl.getUploadedMasks();
            int i = 0;
            for (i = 0; i < uplMasks.size(); i++)
            {
                if (!uplMasks.get(i).getProperties().isEnabled()) break;
            }
            if (i == uplMasks.size()) return false;
        }
        upl.updateMasks();
        return true;
    }

    /**
     * The highest channel count sent so far; it starts at -1 so that a first count of zero or more
     * is sent.
     */
    private int tfChannels = -1;

    private boolean stateChannels()
    {
        int channels = upl.getChannels();
        // The count never shrinks: after 4 was sent, an uploader with 2 channels keeps 4 and sends
        // nothing, while one with 6 sends 6.
        channels = Math.max(tfChannels, channels);
        if (tfChannels != channels)
        {
            stream.addCommand(new TFChannelCmd(channels));
            tfChannels = channels;
            return true;
        }
        return false;
    }

    private void stateTF(Set<String> available)
    {
        // use available masks
        List<IMask> uploadedMasks = upl.getUploadedMasks();
        // A command is queued for every uploaded mask on each update: masks whose ids are
        // available get the mask-specific transfer function on their channel, and the others get
        // the plain one.
        for (int i = 0; i < uploadedMasks.size(); i++)
        {
            IMask mask = uploadedMasks.get(i);
            if (available.contains(mask.getId()))
            {
                stream.addCommand(new TFMaskCmd(stream.getResolver(), currentTf, mask, upl.getChannelForMask(mask)));
            } else
            {
                stream.addCommand(new TFCmd(stream.getResolver(), currentTf, upl.getChannelForMask(mask)));
            }
        }
    }

}

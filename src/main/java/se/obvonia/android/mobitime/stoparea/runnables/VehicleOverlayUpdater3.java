/*
 * Each setter stores its value under the object's lock, sets a bit in changed and wakes the
 * thread. run waits until a bit is set or the thread is stopped. It then takes and clears the bits
 * under the lock, writes only the flagged fields into one protobuf request and posts it outside
 * the lock. Changes made while a post is running set bits again and go out in the next round, so
 * several quick changes merge into one request. Nothing is sent until start has run.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Tells the server what one vehicle stream session should carry: the reader's params, the selected
 * vehicles, the node request mode and the extra parameters. The setters only note a change; the
 * updater's own thread posts the changed values, so the reader never waits for the network.
 */
public class VehicleOverlayUpdater3 implements Runnable
{
    public static final String BASEURI = "/cgi/mtc/vhcls?ses=";

    public static final int KEY_PARAMS = 1;
    public static final int KEY_SELECTED_VEHICLES = 2;
    public static final int KEY_NODE_REQUEST_MODE = 3;
    public static final int KEY_EXTRA_VEHICLES = 4;

    /**
     * Bits of changed; each bit names one field to write into the next request.
     */
    private static final int CHANGED_PARAMS = 1;
    private static final int CHANGED_SELECTION = 2;
    private static final int CHANGED_NODE_MODE = 4;
    private static final int CHANGED_EXTRA = 8;

    private final String sessionId;
    private Thread updaterThread;
    private String params;
    private int[] selectedVehicles = new int[0];
    private int nodeRequestMode;
    private int[] extraVehicles = new int[0];
    /**
     * The CHANGED_* bits still to send; run clears them when it takes them for a request.
     */
    private int changed;

    //**********************************************************************************************

    public VehicleOverlayUpdater3(String sessionId, String params, int mode)
    {
        this.sessionId = sessionId;
        this.params = params;
        this.nodeRequestMode = mode;
        // A new session starts from the reader's current params and mode.
        this.changed = CHANGED_PARAMS | CHANGED_NODE_MODE;
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void start()
    {
        // Only one thread runs; calling start again while it runs does nothing.
        if(updaterThread == null)
        {
            updaterThread = new Thread(this, "VehicleOverlayUpdater3");
            updaterThread.start();
        }
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void stop()
    {
        // The running thread sees it is no longer updaterThread and leaves its loop at its next
        // check. notifyAll wakes it if it is waiting, but a post already under way finishes first.
        updaterThread = null;
        notifyAll();
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void setParams(String params, boolean changeMode)
    {
        this.params = params;

        // Params that did not change are not sent again.
        if(changeMode)
            setChanged(CHANGED_PARAMS);
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void setSelectVehicles(int[] id_list)
    {
        selectedVehicles = id_list;
        setChanged(CHANGED_SELECTION);
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void setNodeRequestMode(int mode)
    {
        nodeRequestMode = mode;
        setChanged(CHANGED_NODE_MODE);
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void setExtraParameters(int[] id_list, int mode)
    {
        extraVehicles = id_list;
        nodeRequestMode = mode;
        setChanged(CHANGED_EXTRA | CHANGED_NODE_MODE);
    }
    //----------------------------------------------------------------------------------------------

    private void setChanged(int what)
    {
        // Called only from synchronized setters, so the lock that notifyAll needs is already held.
        changed |= what;
        notifyAll();
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        // Compared with updaterThread to tell whether this thread is still the current one; after
        // stop, it is not.
        Thread t = Thread.currentThread();

        try
        {
            while(true)
            {
                int sending;
                ProtocolBufferOutput request = new ProtocolBufferOutput();

                synchronized(this)
                {
                    // The loop waits again after any wakeup that brings neither a change nor a
                    // stop.
                    while(t == updaterThread && changed == 0)
                        wait();

                    if(t != updaterThread)
                        break;

                    // Copying and clearing under the lock means a setter called during the post
                    // below sets a fresh bit instead of being lost.
                    sending = changed;
                    changed = 0;

                    if((sending & CHANGED_PARAMS) != 0)
                        request.writeIfNotNull(KEY_PARAMS, params);
                    if((sending & CHANGED_SELECTION) != 0)
                        request.write(KEY_SELECTED_VEHICLES, selectedVehicles);
                    if((sending & CHANGED_NODE_MODE) != 0)
                        request.write(KEY_NODE_REQUEST_MODE, nodeRequestMode);
                    if((sending & CHANGED_EXTRA) != 0)
                        request.write(KEY_EXTRA_VEHICLES, extraVehicles);
                }

                try
                {
                    // Posted outside the lock so that setters never wait for the network; the
                    // session id is URL-encoded into the query.
                    XConnector.load(BASEURI + StringUtils.urlEncode(sessionId), request.toByteArray());
                }
                catch (Exception e)
                {
                    // A failed post is only logged. Its bits are already cleared, so those values
                    // go out again only after they change again.
                    LogUtils.d("Updater", "Failed: " + e);
                }
            }
        }
        catch (InterruptedException e)
        {}

        // Reached after stop, or when the thread is interrupted while waiting.
        LogUtils.d("Updater", "Exit");
    }
    //----------------------------------------------------------------------------------------------
}

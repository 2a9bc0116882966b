/*
 * Reads a stream of packets over an HTTP connection on a background thread and turns them into
 * calls on a weakly held IOnAction callback: vehicle adds, updates and removals, route changes,
 * repaint signals, session ids and configuration values. start() creates the thread, which runs
 * run(); run() calls main() in a loop, retrying 3 seconds after each failure, until stop() clears
 * readerThread or the callback is garbage collected. main() opens one connection and dispatches
 * packets by their operator field, keeping vehicles in a map by id and checking each update
 * against the vehicle set through setSelectedVehicle. The map and the selection are shared between
 * the reader thread and the callers of stop() and setSelectedVehicle().
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.mobitime.stoparea.runnables.callbacks.IOnAction;
import se.obvonia.android.net.ProtocolBufferInputStreamReader;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.ProtocolBufferInput;

public class VehicleOverlayReader implements Runnable
{
    /**
     * The thread that may read; run() and main() compare the current thread against it, so
     * clearing or replacing it makes the old thread exit. Volatile so the reader thread sees
     * stop() and start() from other threads.
     */
    private volatile Thread readerThread;
    private String params;
    /**
     * Held weakly so the reader does not keep the callback alive; once it is collected, the packet
     * loop and run() both end.
     */
    private WeakReference<IOnAction> callbackRef;

    /**
     * Vehicles keyed by the id from each update packet, each wrapped in a container that is passed
     * to the callback.
     */
    private IntegerMap vehicleContainer = new IntegerMap<VehicleContainerObject>();
    /**
     * Volatile because the caller sets it while the reader thread compares updates and repaints
     * against it.
     */
    private volatile VehicleContainerObject selectedVehicle;

    public static final String BASEURI = "/cgi/mtc/vhcls?";

    /**
     * Field keys read from each packet; KEY_OPERATOR picks the branch, KEY_ID and KEY_VALUE carry
     * its data.
     */
    public static final int KEY_TIME = 1;
    public static final int KEY_OPERATOR = 2;
    public static final int KEY_ID = 3;
    public static final int KEY_VALUE = 4;

    /**
     * Operator values for the dispatch switch in main(); any other value, including the -1 read
     * when a packet has no operator field, is ignored.
     */
    public static final int OPERATOR_SESSION = 0;
    public static final int OPERATOR_VEHICLE_UPDATE = 1;
    public static final int OPERATOR_VEHICLE_REMOVE = 2;
    public static final int OPERATOR_JOURNEY_MAP_ROUTE = 3;
    public static final int OPERATOR_JOURNEY_MAP_ROUTE_REMOVE = 4;
    public static final int OPERATOR_REPAINT = 5;
    public static final int OPERATOR_CONFIG_PARAMETER = 6;

    /**
     * Parameter types carried under KEY_ID in an OPERATOR_CONFIG_PARAMETER packet.
     */
    public static final int PARAMETER_MINUTE_ROUNDING_TYPE = 0;
    public static final int PARAMETER_SPEED_DESCRIPTION_LIST = 1;

    //**********************************************************************************************

    public VehicleOverlayReader(String params, IOnAction callback)
    {
        // Appended unchanged to BASEURI for every connection attempt.
        this.params = params;
        this.callbackRef = new WeakReference<IOnAction>(callback);
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void start()
    {
        // A second start() while a thread is set does nothing, and nothing starts if the callback
        // has already been collected.
        if(readerThread == null && callbackRef.get() != null)
        {
            LogUtils.d("Reader", "START");

            readerThread = new Thread(this);
            readerThread.start();
        }
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void stop()
    {
        //This will make the thread exit also
        readerThread = null;
        // With the map empty, a later start() reports each vehicle through onVehicleAdded again
        // rather than onVehicleUpdated.
        vehicleContainer.clear();
        selectedVehicle = null;

        LogUtils.d("Reader", "STOP");
    }
    //----------------------------------------------------------------------------------------------

    /**
     * The vehicle that the caller has selected, or null. Updates to it move the camera and refresh
     * its information, and each repaint asks for auto update while one is selected.
     */
    public void setSelectedVehicle(VehicleContainerObject selectedVehicle)
    {
        this.selectedVehicle = selectedVehicle;
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        Thread t = Thread.currentThread();

        // Each pass is one connection; main() returns normally only when the thread was replaced
        // or the callback is gone, and both are checked here again.
        while(t == readerThread && callbackRef.get() != null)
        {
            try
            {
                main();
            }
            catch (Exception e)
            {
                try
                {
                    // Waits 3 seconds between failed attempts so a failing server is not
                    // reconnected in a tight loop; an interrupt only ends the wait early.
                    Thread.sleep(3000);
                }
                catch (InterruptedException e1)
                {}
            }
        }

        LogUtils.d("Reader", "Exit");
    }
    //----------------------------------------------------------------------------------------------

    private void main() throws Exception
    {
        IOnAction callback = callbackRef.get();

        // Called at the start of every connection attempt, retries included, before any packet of
        // the new stream is dispatched.
        if(callback != null)
            callback.onClear();

        HttpURLConnection connection = XConnector.loadHttpURLConnection(BASEURI + params + "&res=1E6&bt=100");
        // If opening fails here, the try below is never entered, so onError is not called; the
        // exception still reaches run(), which waits and retries.
        InputStream is = connection.getInputStream();

        try
        {
            ProtocolBufferInputStreamReader reader = new ProtocolBufferInputStreamReader(is);
            Thread t = Thread.currentThread();

            // Checked only between packets, so a stop() takes effect once the current readPacket()
            // returns.
            while(t == readerThread)
            {
                // Fetched per packet because the referent can be collected at any time.
                callback = callbackRef.get();

                ProtocolBufferInput packet = reader.readPacket();

                // A null packet with a live callback matches neither branch and the loop just
                // reads the next one.
                if(packet != null && callback != null)
                {
                    int operator = packet.getInt32(KEY_OPERATOR, -1);

                    switch(operator)
                    {
                        case OPERATOR_SESSION:
                            callback.onStartUpdater(packet.getString(KEY_VALUE));
                            break;

                        case OPERATOR_VEHICLE_UPDATE:
                        {
                            int id = packet.getInt32(KEY_ID);
                            // Looked up by id so repeated updates for one vehicle modify the same
                            // container instead of creating a new one.
                            VehicleContainerObject container = (VehicleContainerObject)vehicleContainer.get(id);
                            boolean added = container == null;
                            Vehicle vehicle = null;

                            if(added)
                            {
                                vehicle = new Vehicle(id);
                                container = new VehicleContainerObject(vehicle);

                                // Stored before read(), so if read() throws, the entry stays and
                                // the next update for that id is reported as updated, not added.
                                vehicleContainer.put(id, container);
                            }
                            else
                                vehicle = container.vehicle;

                            // Reads the packet's nested value into the existing Vehicle in place,
                            // so the container the callback already holds sees the new data.
                            vehicle.read(packet.getProtocolBufferInput(KEY_VALUE));

                            if(added)
                                callback.onVehicleAdded(container);
                            else
                                callback.onVehicleUpdated(container);

                            // Only updates for the selected vehicle move the camera and refresh
                            // its information.
                            if(selectedVehicle != null && selectedVehicle.vehicle != null && selectedVehicle.vehicle.equals(vehicle))
                            {
                                try
                                {
                                    callback.onMoveCamera(selectedVehicle.vehicle.coords.get(-1));
                                }
                                catch (ArrayIndexOutOfBoundsException e)
                                {
                                    // If coords.get(-1) throws, the camera is left where it is but
                                    // onInformationChange below still runs.
                                    e.printStackTrace();
                                }

                                callback.onInformationChange(selectedVehicle);
                            }

                            break;
                        }
                        case OPERATOR_VEHICLE_REMOVE:
                        {
                            int id = packet.getInt32(KEY_ID);


                            // The selection is cleared before the removal is reported, so the
                            // callback never holds a selection pointing at a removed vehicle.
                            if(selectedVehicle != null && selectedVehicle.vehicle != null && selectedVehicle.vehicle.id == id)
                                callback.onSetSelection(null, true);

                            // An id that is not in the map returns null and produces no callback.
                            VehicleContainerObject container = (VehicleContainerObject)vehicleContainer.remove(id);

                            if(container != null)
                                callback.onVehicleRemoved(container);

                            break;
                        }
                        case OPERATOR_JOURNEY_MAP_ROUTE:
                            callback.onNewRoute(packet.getInt32(KEY_ID), new JourneyMapPath(packet.getProtocolBufferInput(KEY_VALUE)));
                            break;

                        case OPERATOR_JOURNEY_MAP_ROUTE_REMOVE:
                        {
                            int id = packet.getInt32(KEY_ID);

                            callback.onRemoveRoute(id);
                            break;
                        }
                        case OPERATOR_REPAINT:
                        {
                            // After onDataDownloaded, a non-empty map triggers
                            // onSetSelectionToClosest, then onAutoUpdate is told whether a vehicle
                            // is selected.
                            callback.onDataDownloaded();

                            if(vehicleContainer != null && vehicleContainer.size() > 0)
                                callback.onSetSelectionToClosest();

                            callback.onAutoUpdate(selectedVehicle != null); // we should do autoupdate if selectedVehicle != null

                            break;
                        }
                        case OPERATOR_CONFIG_PARAMETER:
                        {
                            int parameterType = packet.getInt32(KEY_ID);

                            switch(parameterType)
                            {
                                case PARAMETER_MINUTE_ROUNDING_TYPE:
                                    // The cast keeps only the low 8 bits, so a value of 257
                                    // arrives as 1.
                                    callback.onNewParameterRoundingType((byte)packet.getInt32(KEY_VALUE));
                                    break;

                                    case PARAMETER_SPEED_DESCRIPTION_LIST:
                                    ProtocolBufferInput[] inputArray = packet.getProtocolBufferInputArray(KEY_VALUE);

                                    // A missing list is passed on as null, while an empty list
                                    // gives an empty array.
                                    if(inputArray != null)
                                    {
                                        SpeedTextDescription[] descriptionArray = new SpeedTextDescription[inputArray.length];

                                        for(int i = 0; i < inputArray.length; i++)
                                            descriptionArray[i] = new SpeedTextDescription(inputArray[i]);

                                        callback.onNewParameterSpeedTextDesc(descriptionArray);
                                    }
                                    else
                                        callback.onNewParameterSpeedTextDesc(null);

                                    break;
                            }

                            break;
                        }
                    }
                }
                else if(callback == null)
                {
                    // Leaving the loop returns from main() normally, and run() then sees the
                    // missing callback and exits without a retry.
                    LogUtils.d("Reader", "Callback not referenced anymore");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Fetched again because the callback may have been collected since the last packet.
            callback = callbackRef.get();

            if(callback != null)
                callback.onError();

            throw e; // <- To progress the stacktrace to the calling location, this will cause the thread to do a loop
        }
        finally
        {
            // Runs on every exit from the try, including a normal return after stop(), so each
            // attempt releases its stream and connection.
            LogUtils.d("Reader", "Closing");
            //This will cause the connection to close and reconnect automatically, so be aware of the fact that this exception will occur
            is.close();
            LogUtils.d("Reader", "Inputstream: Closed");
            connection.disconnect();
            LogUtils.d("Reader", "Connection: Closed");
        }
    }
    //----------------------------------------------------------------------------------------------
}

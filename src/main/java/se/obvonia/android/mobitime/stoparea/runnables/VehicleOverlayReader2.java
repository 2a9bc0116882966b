/*
 * Reads a stream of packets over an HTTP connection on a background thread and passes vehicle,
 * route, session, repaint and configuration events to a weakly held IOnAction callback. start()
 * launches run(), which calls main() repeatedly and waits 3 seconds after each failure, until
 * stop() clears readerThread or the callback is collected. main() keeps vehicles in a map by id,
 * which getVehicles() exposes to callers while the reader thread is changing it. Configuration
 * packets are not decoded here; the whole packet goes to onNewParameter, and the session id is
 * reported together with the params of the connection.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.net.ProtocolBufferInputStreamReader;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.ProtocolBufferInput;

public class VehicleOverlayReader2 implements Runnable
{
    /**
     * Compared against the current thread by run() and main(); volatile so clearing it in stop()
     * is seen by the reader thread.
     */
    private volatile Thread readerThread;
    private String params;
    /**
     * Held weakly so the reader does not keep the callback alive; once it is collected, reading
     * stops.
     */
    private WeakReference<IOnAction> callbackRef;

    /**
     * Vehicles by id, shared with getVehicles() callers and emptied by clear() and stop().
     */
    private IntegerMap vehicleContainer = new IntegerMap<VehicleContainerObject>();

    public static final String BASEURI = "/cgi/mtc/vhcls?";

    public static final int KEY_TIME = 1;
    public static final int KEY_OPERATOR = 2;
    public static final int KEY_ID = 3;
    /**
     * Field keys read from each packet; KEY_OPERATOR selects the branch in main().
     */
    public static final int KEY_VALUE = 4;

    /**
     * Operator values for the dispatch switch; any other value, including -1 for a missing
     * operator, is skipped.
     */
    public static final int OPERATOR_SESSION = 0;
    public static final int OPERATOR_VEHICLE_UPDATE = 1;
    public static final int OPERATOR_VEHICLE_REMOVE = 2;
    public static final int OPERATOR_JOURNEY_MAP_ROUTE = 3;
    public static final int OPERATOR_JOURNEY_MAP_ROUTE_REMOVE = 4;
    public static final int OPERATOR_REPAINT = 5;
    public static final int OPERATOR_CONFIG_PARAMETER = 6;

    public static final int PARAMETER_MINUTE_ROUNDING_TYPE = 0;
    public static final int PARAMETER_SPEED_DESCRIPTION_LIST = 1;

    //**********************************************************************************************

    public VehicleOverlayReader2(String params, IOnAction callback)
    {
        this.params = params;

        this.callbackRef = new WeakReference<IOnAction>(callback);
    }
    //----------------------------------------------------------------------------------------------

    public String getParams()
    {
        // The same string that goes into every connection URL and is passed to onStartUpdater.
        return params;
    }
    //----------------------------------------------------------------------------------------------

    public void clear()
    {
        // Not synchronized with the reader thread, which may put a vehicle back right after the
        // clear.
        vehicleContainer.clear();
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void start()
    {
        // Only one thread at a time, and none if the callback is already gone.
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
        // After clearing, a later start() reports every vehicle again through onVehicleAdded.
        clear();

        LogUtils.d("Reader", "STOP");
    }
    //----------------------------------------------------------------------------------------------

    public IntegerMap getVehicles()
    {
        // Returns the live map itself, so its contents change as packets arrive.
        return vehicleContainer;
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        Thread t = Thread.currentThread();

        // Each pass is one connection; the loop stops once the thread is replaced or the callback
        // collected.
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
                    // Waits 3 seconds before reconnecting after a failed connection.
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
        HttpURLConnection connection = XConnector.loadHttpURLConnection(BASEURI + params + "&res=1E6&bt=100");
        // An exception here happens before the try, so onError is not called, but run() still
        // waits and retries.
        InputStream is = connection.getInputStream();

        try
        {
            ProtocolBufferInputStreamReader reader = new ProtocolBufferInputStreamReader(is);
            Thread t = Thread.currentThread();

            // Checked between packets, so stop() takes effect after the current readPacket()
            // returns.
            while(t == readerThread)
            {
                // Fetched per packet because the referent may be collected between packets.
                IOnAction callback = callbackRef.get();

                ProtocolBufferInput packet = reader.readPacket();

                // A null packet with a live callback falls through both branches and the loop
                // reads on.
                if(packet != null && callback != null)
                {
                    int operator = packet.getInt32(KEY_OPERATOR, -1);

                    switch(operator)
                    {
                        case OPERATOR_SESSION:
                            // Passes params along with the session so the callback knows which
                            // query the session belongs to.
                            callback.onStartUpdater(packet.getString(KEY_VALUE), params);
                            break;

                        case OPERATOR_VEHICLE_UPDATE:
                        {
                            int id = packet.getInt32(KEY_ID);
                            VehicleContainerObject container = (VehicleContainerObject)vehicleContainer.get(id);
                            boolean added = container == null;
                            Vehicle vehicle = null;

                            if(added)
                            {
                                vehicle = new Vehicle(id);
                                container = new VehicleContainerObject(vehicle);

                                // Stored before read(), so the next update for this id is reported
                                // as updated even if this read() throws.
                                vehicleContainer.put(id, container);
                            }
                            else
                                vehicle = container.vehicle;

                            // Updates the existing Vehicle in place, so containers held by the
                            // callback or getVehicles() see the change.
                            vehicle.read(packet.getProtocolBufferInput(KEY_VALUE));

                            if(added)
                                callback.onVehicleAdded(container);
                            else
                                callback.onVehicleUpdated(container);

                            break;
                        }
                        case OPERATOR_VEHICLE_REMOVE:
                        {
                            int id = packet.getInt32(KEY_ID);

                            // Unknown ids return null and are not reported.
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
                            callback.onDataDownloaded();
                            break;

                        case OPERATOR_CONFIG_PARAMETER:
                            int parameterType = packet.getInt32(KEY_ID);

                            // The callback reads the value from the packet itself, depending on
                            // the parameter type.
                            callback.onNewParameter(parameterType, packet);
                            break;
                    }
                }
                else if(callback == null)
                {
                    LogUtils.d("Reader", "Callback not referenced anymore");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Fetched again because the callback may have been collected since the last packet.
            IOnAction callback = callbackRef.get();

            if(callback != null)
                callback.onError(e);

            e.printStackTrace();

            // Rethrowing makes run() wait 3 seconds and open a new connection.
            throw e; // <- To progress the stacktrace to the calling location, this will cause the thread to do a loop
        }
        finally
        {
            // Runs on every exit, normal or failed, so each connection's stream and socket are
            // released before the next attempt.
            LogUtils.d("Reader", "Closing");
            //This will cause the connection to close and reconnect automatically, so be aware of the fact that this exception will occur
            is.close();
            LogUtils.d("Reader", "Inputstream: Closed");
            connection.disconnect();
            LogUtils.d("Reader", "Connection: Closed");
        }
    }
    //----------------------------------------------------------------------------------------------

    public interface IOnAction
    {
        /**
         * Receives the exception that ended a connection, before the reader waits and retries.
         */
        public void onError(Exception e);
        public void onStartUpdater(String session, String params);
        public void onVehicleAdded(VehicleContainerObject vehicle);
        public void onVehicleUpdated(VehicleContainerObject vehicle);
        public void onVehicleRemoved(VehicleContainerObject vehicle);
        public void onNewRoute(int key, JourneyMapPath journeyMapPath);
        public void onRemoveRoute(int key);
        public void onDataDownloaded();
        /**
         * id is the parameter type taken from KEY_ID; packet is the whole configuration packet.
         */
        public void onNewParameter(int id, ProtocolBufferInput packet);
    }
    //----------------------------------------------------------------------------------------------

}

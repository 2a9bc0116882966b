/*
 * Reads a stream of vehicle packets over an HTTP connection on a background thread, writes
 * vehicles into a map supplied by the caller and reports changes to a weakly held IOnAction
 * callback. Each session packet starts a VehicleOverlayUpdater3 for that session id; setParams,
 * selectVehicles, requestNodes and setExtraParameters forward to it while one is running. run()
 * reconnects 3 seconds after each failure until stop() clears readerThread or the callback is
 * collected. Each connection URL is built from the current params and nodeRequestMode, and the
 * updater field is read and replaced only under this object's monitor, since both the caller and
 * the reader thread start and stop it.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.net.ProtocolBufferInputStreamReader;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.ProtocolBufferInput;

public class VehicleOverlayReader3 implements Runnable
{
    /**
     * Compared against the current thread by run() and main(); volatile so stop() and start() from
     * other threads are seen.
     */
    private volatile Thread readerThread;
    private String params;
    private WeakReference<IOnAction> callbackRef;
    /**
     * Read when each connection URL is built and when a new updater is created, so a change
     * affects the next connection and the next session.
     */
    private int nodeRequestMode;
    /**
     * Owned by the caller; the reader only adds, updates and removes entries.
     */
    private IntegerMap<Vehicle> vehicleContainer;
    /**
     * The updater of the current session, or null before the first session packet and after
     * stopUpdater().
     */
    private VehicleOverlayUpdater3 updater;

    public static final String BASEURI = "/cgi/mtc/vhcls?";

    private static final int KEY_TIME = 1;
    private static final int KEY_OPERATOR = 2;
    private static final int KEY_ID = 3;
    private static final int KEY_VALUE = 4;

    private static final int OPERATOR_SESSION = 0;
    private static final int OPERATOR_VEHICLE_UPDATE = 1;
    private static final int OPERATOR_VEHICLE_REMOVE = 2;
    private static final int OPERATOR_JOURNEY_MAP_ROUTE = 3;
    private static final int OPERATOR_JOURNEY_MAP_ROUTE_REMOVE = 4;
    private static final int OPERATOR_REPAINT = 5;
    private static final int OPERATOR_CONFIG_PARAMETER = 6;
    /**
     * Dispatched in the outer operator switch, not inside the configuration parameter switch.
     */
    private static final int OPERATOR_SET_VEHICLE_REQUEST_DONE = 9;

    private static final int PARAMETER_MINUTE_ROUNDING_TYPE = 0;
    private static final int PARAMETER_SPEED_DESCRIPTION_LIST = 1;

    //**********************************************************************************************

    public VehicleOverlayReader3(String params, IOnAction callback, IntegerMap<Vehicle> vehicleContainer)
    {
        // Starts with node request mode 0, which adds nothing to the URL.
        this(params, 0, callback, vehicleContainer);
    }
    //----------------------------------------------------------------------------------------------

    public VehicleOverlayReader3(String args, int nodeRequestMode, IOnAction callback, IntegerMap<Vehicle> vehicleContainer)
    {
        this.params = args;
        this.nodeRequestMode = nodeRequestMode;

        this.callbackRef = new WeakReference<IOnAction>(callback);
        this.vehicleContainer = vehicleContainer;
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void start()
    {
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
        // The updater is stopped before the thread is cleared, and both happen under the monitor
        // that startUpdater() also uses.
        stopUpdater();
        //This will make the thread exit also
        readerThread = null;

        LogUtils.d("Reader", "STOP");
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void setParams(String params)
    {
        // For example, setting the current string again gives changeMode false, so the updater can
        // tell a repeated call from a real change.
        boolean changeMode = !this.params.equals(params);

        this.params = params;

        // With no updater running, only the stored params change, and they are used on the next
        // connection.
        if(updater != null)
            updater.setParams(params, changeMode);
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void selectVehicles(int[] id_list)
    {
        // The id list is not stored, so a call with no updater running has no effect.
        if(updater != null)
            updater.setSelectVehicles(id_list);
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void requestNodes(int mode)
    {
        // Stored first so the next URL and the next updater use the mode even if no updater is
        // running now.
        nodeRequestMode = mode;

        if(updater != null)
            updater.setNodeRequestMode(mode);
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void setExtraParameters(int[] id_list, int mode)
    {
        nodeRequestMode = mode;

        if(updater != null)
            updater.setExtraParameters(id_list, mode);
    }
    //----------------------------------------------------------------------------------------------

    private synchronized void startUpdater(String sessionId)
    {
        // A new session replaces the updater, so only the one for the latest session stays
        // running.
        stopUpdater();

        // Created with the params and node request mode current at the time the session packet
        // arrives.
        updater = new VehicleOverlayUpdater3(sessionId, params, nodeRequestMode);
        updater.start();
    }
    //----------------------------------------------------------------------------------------------

    private synchronized void stopUpdater()
    {
        if(updater != null)
            updater.stop();

        updater = null;
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        Thread t = Thread.currentThread();

        // Each pass is one connection; run() ends once the thread is replaced or the callback is
        // gone.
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
                    // Waits 3 seconds before reconnecting after a failure.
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
        StringBuilder sb = new StringBuilder();

        sb    .append(BASEURI)
              .append(params);

        // For example, with nodeRequestMode 3 the URL becomes BASEURI, then params, then the node
        // request part, then the fixed suffix.
        appendNodesMode(sb, nodeRequestMode);

        HttpURLConnection connection = XConnector.loadHttpURLConnection(sb.append("&res=1E6&bt=100").toString());
        InputStream is = connection.getInputStream();

        try
        {
            ProtocolBufferInputStreamReader reader = new ProtocolBufferInputStreamReader(is);
            Thread t = Thread.currentThread();

            while(t == readerThread)
            {
                IOnAction callback = callbackRef.get();
                ProtocolBufferInput packet = reader.readPacket();

                // A null packet is skipped before the callback is checked, so a collected callback
                // is only noticed at the next real packet.
                if(packet == null)
                {
                    LogUtils.d("Reader", "Idle-packet");
                    continue;
                }

                if(callback == null)
                {
                    LogUtils.d("Reader", "Callback not referenced anymore");
                    // Leaving the loop returns normally; run() then sees the missing callback and
                    // exits without a retry.
                    break;
                }

                int operator = packet.getInt32(KEY_OPERATOR, -1);

                switch(operator)
                {
                    case OPERATOR_SESSION:
                        String sessionId = packet.getString(KEY_VALUE);

                        // onNewSession is called before the updater for the new session id is
                        // started.
                        callback.onNewSession();
                        startUpdater(sessionId);
                        break;

                    case OPERATOR_VEHICLE_UPDATE:
                        boolean added = false;
                        int id = packet.getInt32(KEY_ID);
                        // Found by id so repeated updates change one Vehicle instead of adding a
                        // new one.
                        Vehicle vehicle = vehicleContainer.get(id);

                        if(added = vehicle == null)
                        {
                            vehicle = new Vehicle(id);
                            // Put in the caller's map before read(), so the entry stays even if
                            // read() throws.
                            vehicleContainer.put(id, vehicle);
                        }

                        vehicle.read(packet.getProtocolBufferInput(KEY_VALUE));

                        if(added)
                            callback.onVehicleAdded(vehicle);
                        else
                            callback.onVehicleUpdated(vehicle);

                        break;

                    case OPERATOR_VEHICLE_REMOVE:
                        int vehicleId = packet.getInt32(KEY_ID);
                        // Unknown ids return null and produce no callback.
                        vehicle = vehicleContainer.remove(vehicleId);

                        if(vehicle != null)
                            callback.onVehicleRemoved(vehicle);

                        break;

                    case OPERATOR_JOURNEY_MAP_ROUTE:
                        callback.onNewRoute(packet.getInt32(KEY_ID), new JourneyMapPath(packet.getProtocolBufferInput(KEY_VALUE)));
                        break;

                    case OPERATOR_JOURNEY_MAP_ROUTE_REMOVE:
                        callback.onRemoveRoute(packet.getInt32(KEY_ID));
                        break;

                    case OPERATOR_REPAINT:
                        // onRepaint always comes before onDataDownloaded.
                        callback.onRepaint();
                        callback.onDataDownloaded();
                        break;

                    case OPERATOR_CONFIG_PARAMETER:
                        int parameterType = packet.getInt32(KEY_ID);

                        switch(parameterType)
                        {
                            case PARAMETER_MINUTE_ROUNDING_TYPE:
                                // The cast keeps the low 8 bits, so 300 arrives as 44.
                                callback.onNewMinuteRoundingType((byte)packet.getInt32(KEY_VALUE));
                                break;

                            case PARAMETER_SPEED_DESCRIPTION_LIST:
                                ProtocolBufferInput[] inputArray = packet.getProtocolBufferInputArray(KEY_VALUE);
                                SpeedTextDescription[] descriptionArray = null;

                                // A missing list stays null for the callback, while an empty one
                                // gives an empty array.
                                if(inputArray != null)
                                {
                                    descriptionArray = new SpeedTextDescription[inputArray.length];

                                    for(int i = 0; i < inputArray.length; i++)
                                        descriptionArray[i] = new SpeedTextDescription(inputArray[i]);
                                }

                                callback.onNewSpeedDescriptionList(descriptionArray);
                                break;

                        }

                        break;

                        case OPERATOR_SET_VEHICLE_REQUEST_DONE:
                            callback.onSetVehicleRequestDone();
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
            // The updater belongs to this connection's session, so it is stopped on every exit,
            // normal or failed, before the stream closes. After stop() and a new start() the
            // updater is the new reader's, and stop() has already stopped this one's.
            synchronized (this)
            {
                if(readerThread == null || readerThread == Thread.currentThread())
                    stopUpdater();
            }

            // The stream and the connection are closed on every exit, so each attempt releases its
            // own connection.
            LogUtils.d("Reader", "Closing");
            //This will cause the connection to close and reconnect automatically, so be aware of the fact that this exception will occur
            is.close();
            LogUtils.d("Reader", "Inputstream: Closed");
            connection.disconnect();
            LogUtils.d("Reader", "Connection: Closed");
        }
    }
    //----------------------------------------------------------------------------------------------

    private void appendNodesMode(StringBuilder sb, int mode)
    {
        // Mode 3 requests all nodes; other modes add nothing
        if(mode == 3)
            sb.append("&nr=ALL");
    }
    //----------------------------------------------------------------------------------------------

    public interface IOnAction
    {
        /**
         * Receives the exception that ended a connection, before the reader retries.
         */
        public void onError(Exception e);
        /**
         * Called before the updater for the new session starts.
         */
        public void onNewSession();
        public void onVehicleAdded(Vehicle vehicle);
        public void onVehicleUpdated(Vehicle vehicle);
        public void onVehicleRemoved(Vehicle vehicle);
        public void onNewRoute(int key, JourneyMapPath journeyMapPath);
        public void onRemoveRoute(int key);
        public void onDataDownloaded();
        public void onNewMinuteRoundingType(byte roundingType);
        public void onNewSpeedDescriptionList(SpeedTextDescription[] descriptionArray);
        /**
         * Called for each OPERATOR_SET_VEHICLE_REQUEST_DONE packet; the packet's other fields are
         * not read.
         */
        public void onSetVehicleRequestDone();
        public void onRepaint();
    }
    //----------------------------------------------------------------------------------------------

}

package se.obvonia.android.mobitime.stoparea.Fragments;

import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;

/**
 * The stop area's map on the stop-area details screen, in place of its departure list.
 */
public class StopAreaMapFragment extends MapFragment {

    public void makeMapViewWhite() {
        makeWhite();
    }

    public void onReturnFromStreetView() {
        showMap();
    }

    /**
     * The selected vehicle's departure as selectByDepartureTime takes it, or null.
     */
    public String getSelectedVehicleDeparture() {
        Vehicle vehicle = getSelectedVehicle();
        return vehicle == null ? null : String.valueOf(vehicle.deptime);
    }
}

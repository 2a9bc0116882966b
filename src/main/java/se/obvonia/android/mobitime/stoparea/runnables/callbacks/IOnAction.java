package se.obvonia.android.mobitime.stoparea.runnables.callbacks;

import org.oscim.core.GeoPoint;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;

/**
 * The callback of VehicleOverlayReader. Every method is called on the reader's thread.
 */
public interface IOnAction
{
    public void onClear();
    public void onStartUpdater(String session);
    public void onVehicleAdded(VehicleContainerObject vehicle);
    public void onVehicleUpdated(VehicleContainerObject vehicle);
    public void onVehicleRemoved(VehicleContainerObject vehicle);
    public void onMoveCamera(GeoPoint position);
    public void onInformationChange(VehicleContainerObject vehicle);
    public void onSetSelection(VehicleContainerObject vehicle, boolean update);
    public void onSetSelectionToClosest();
    public void onAutoUpdate(boolean autoUpdate);
    public void onNewRoute(int key, JourneyMapPath journeyMapPath);
    public void onRemoveRoute(int key);
    public void onDataDownloaded();
    public void onNewParameterRoundingType(byte roundingType);
    public void onNewParameterSpeedTextDesc(SpeedTextDescription[] descriptionArray);
    public void onError();
}

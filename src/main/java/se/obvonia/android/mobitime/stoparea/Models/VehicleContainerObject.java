package se.obvonia.android.mobitime.stoparea.Models;

/**
 * Holds a Vehicle for VehicleOverlayReader and VehicleOverlayReader2, which hand the same container
 * to every callback of the vehicle's id.
 */
public class VehicleContainerObject {
	public final Vehicle vehicle;

	public VehicleContainerObject(Vehicle vehicle) {
		this.vehicle = vehicle;
	}
}

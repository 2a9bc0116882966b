package se.obvonia.android.mobitime.journey.Fragments;

import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * The journey's details; here only what the journey map asks of it.
 */
public class JourneyDetailsFragment2 extends XFragment {

    /** True when the region shows the vehicles on its maps (bit 0x200 of featuresVehicleMap). */
    public static boolean hasJourneyVehicleOnMap(Region region) {
        return (region.featuresVehicleMap & 0x200) != 0;
    }
}

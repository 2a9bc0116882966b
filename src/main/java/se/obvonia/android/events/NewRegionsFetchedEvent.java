package se.obvonia.android.events;

import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Posted on the EventBus when the region list has been loaded from the server.
 */
public class NewRegionsFetchedEvent {
    public final List<Region> regions;

    public NewRegionsFetchedEvent(List<Region> regions) {
        this.regions = regions;
    }
}

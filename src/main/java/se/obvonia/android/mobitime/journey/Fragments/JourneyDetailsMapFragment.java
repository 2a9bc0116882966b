package se.obvonia.android.mobitime.journey.Fragments;

import se.obvonia.android.mobitime.baseFragments.XFragment;

/**
 * The journey's map fragment; here only the interface that its hosts implement.
 */
public class JourneyDetailsMapFragment extends XFragment {

    /**
     * A host whose map can change to another view (street view).
     */
    public interface IMapTypeChangeListener {
    }
}

package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.map.LayerPoint;

/**
 * One link of a journey as the journey map selects it: its index in the journey, the stop area it
 * leaves from, its time and part text, and the index of its sign among the map's markers.
 * MapFragment.IOnAction hands it to the host.
 */
public class JourneyLinkData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int index;
    public LayerPoint stopArea;
    public String time;
    public String linkType;
    public int markerIndex;
    public Journey.JourneyLink link;
    /** The map centres on the link when it is selected. */
    public boolean center;

    public JourneyLinkData(int index, LayerPoint stopArea, String time, String linkType, int markerIndex, Journey.JourneyLink link, boolean center) {
        this.index = index;
        this.stopArea = stopArea;
        this.time = time;
        this.linkType = linkType;
        this.markerIndex = markerIndex;
        this.link = link;
        this.center = center;
    }
}

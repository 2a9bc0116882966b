package se.obvonia.android.mobitime.map;

import com.google.android.gms.maps.model.LatLng;

import org.oscim.core.GeoPoint;

import java.io.Serializable;

/**
 * A point of a map layer, here a stop area: its id and name in its region, and where it lies
 * (degrees * 1E6, as the server sends positions).
 */
public class LayerPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public String layerpointId;
    public String name;
    public int region;
    public int latitudeE6;
    public int longitudeE6;

    public LayerPoint(String layerpointId, String name, int region, int latitudeE6, int longitudeE6) {
        this.layerpointId = layerpointId;
        this.name = name;
        this.region = region;
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public String getName() {
        return name;
    }

    public GeoPoint getLocationGeoPoint() {
        return new GeoPoint(latitudeE6, longitudeE6);
    }

    public LatLng getPosition() {
        return new LatLng(latitudeE6 / 1E6, longitudeE6 / 1E6);
    }

    /** The same stop area: the same id in the same region. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LayerPoint)) return false;
        LayerPoint other = (LayerPoint) o;
        return region == other.region && layerpointId != null && layerpointId.equals(other.layerpointId);
    }

    @Override
    public int hashCode() {
        return region * 31 + (layerpointId == null ? 0 : layerpointId.hashCode());
    }
}

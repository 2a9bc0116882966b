package se.obvonia.android.mobitime.changeregion.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * One region of the server's region list, read from its protocol buffer.
 */
public class Region implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Field of the region list message: one region each, repeated. */
    public static final byte KEY_REGIONS = 1;

    public static final byte KEY_REGION_ID = 1;
    public static final byte KEY_NAME = 2;
    public static final byte KEY_FLAGS = 3;
    public static final byte KEY_FEATURES = 4;
    public static final byte KEY_FEATURES_VEHICLE_MAP = 5;
    /** Packed fixed32 ARGB colours; the screens pick them by index. */
    public static final byte KEY_COLORS = 6;

    /** The file name of the region's main icon among its resources. */
    public static final String MAIN_ICON_NAME_NORMAL = "icon_main_normal.png";

    public int regionId;
    public String name;
    public int flags;
    public int features;
    public int featuresVehicleMap;
    public int[] colors;

    public Region(ProtocolBufferInput input) {
        this.regionId = input.getInt32(KEY_REGION_ID);
        this.name = input.getString(KEY_NAME);
        this.flags = input.getInt32(KEY_FLAGS, 0);
        this.features = input.getInt32(KEY_FEATURES, 0);
        this.featuresVehicleMap = input.getInt32(KEY_FEATURES_VEHICLE_MAP, 0);
        this.colors = input.getFixedInt32Array(KEY_COLORS);
    }
}

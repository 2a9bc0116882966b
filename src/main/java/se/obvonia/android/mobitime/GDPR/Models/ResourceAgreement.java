package se.obvonia.android.mobitime.GDPR.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.res.ResourceIdentifier;

/**
 * A region's resource that the user is asked to agree to (its gdpr.txt): the resource, the region's
 * name, and in agreement the copy the user agreed to, null while the user has not agreed. The
 * constructor's data, the copy known when it was made, is not kept: the one caller has none (empty).
 */
public class ResourceAgreement implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int region;
    public final int type;
    public final String name;
    public final String regionName;
    public byte[] agreement;

    public ResourceAgreement(ResourceIdentifier resource, byte[] data, String regionName) {
        this.region = resource.region;
        this.type = resource.type;
        this.name = resource.name;
        this.regionName = regionName;
    }

    public ResourceIdentifier getResourceIdentifier() {
        return new ResourceIdentifier(region, type, name);
    }
}

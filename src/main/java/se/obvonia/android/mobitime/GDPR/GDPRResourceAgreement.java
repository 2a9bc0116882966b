/*
 * Keeps the user's resource agreements in memory and persists them to PbDB GLOBAL as a
 * Java-serialized Vector encoded as Base64 without line wraps. instanceAndLoadAgreements decodes
 * the saved string into a fresh instance. addIfNotExist appends and then rewrites the whole list,
 * so every add saves every agreement. Loading and saving must use the same Base64 flags and a
 * serial-compatible ResourceAgreement, or the saved list is not read back.
 */
package se.obvonia.android.mobitime.GDPR;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * The resource agreements saved on this device (PbDB GLOBAL), one per region and resource.
 */
public class GDPRResourceAgreement {
    private static final String KEY_AGREEMENTS = "key_gdpr_resource_agreements";

    /**
     * getResourceAgreements returns this same Vector. Changes made through it are saved only by a
     * later add.
     */
    private final Vector<ResourceAgreement> resourceAgreements = new Vector<>();

    /** A new instance holding the saved agreements. */
    public static GDPRResourceAgreement instanceAndLoadAgreements() {
        GDPRResourceAgreement gdpr = new GDPRResourceAgreement();
        // Null when nothing is saved yet, which leaves the instance empty.
        String saved = new PbDB(MobiTimeApplication.instance, PbDB.NAME.GLOBAL).getString(KEY_AGREEMENTS, null);
        if (saved != null) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP)))) {
                // A bad element throws a ClassCastException, which is caught below. The elements
                // added before it stay in the list.
                for (Object ra : (Vector<?>) in.readObject()) gdpr.resourceAgreements.add((ResourceAgreement) ra);
            } catch (Exception e) {
                // Any read failure is logged and not thrown, so callers get what loaded so far,
                // possibly nothing.
                LogUtils.d("GDPRResourceAgreement", "Saved agreements not read: " + e);
            }
        }
        return gdpr;
    }

    public Vector<ResourceAgreement> getResourceAgreements() {
        return resourceAgreements;
    }

    /**
     * Adds and saves the agreement unless one for the same region and resource is there.
     */
    public void addIfNotExist(ResourceAgreement agreement) {
        for (ResourceAgreement ra : resourceAgreements) {
            // Duplicates are judged by region number and name only; type is not compared.
            if (ra.region == agreement.region && ra.name.equals(agreement.name)) return;
        }
        resourceAgreements.add(agreement);
        save();
    }

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(resourceAgreements);
        } catch (IOException e) {
            // Turned into an unchecked exception, so addIfNotExist throws with the agreement
            // already in the in-memory list but unsaved.
            throw new IllegalStateException(e);
        }
        PbDB db = new PbDB(MobiTimeApplication.instance, PbDB.NAME.GLOBAL);
        db.putString(KEY_AGREEMENTS, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        db.commit();
    }
}

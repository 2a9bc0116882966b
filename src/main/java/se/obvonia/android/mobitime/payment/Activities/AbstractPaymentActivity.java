package se.obvonia.android.mobitime.payment.Activities;

import android.content.Intent;

import java.util.UUID;

import se.obvonia.android.mobitime.baseActivities.ActivityX;

/**
 * Base of the payment screens: a payment is named by a UUID, carried in the key_uuid extra.
 */
public abstract class AbstractPaymentActivity extends ActivityX {
    public static final String KEY_UUID = "key_uuid";
    public static final String KEY_REQUEST = "key_request";

    /**
     * The payment's UUID from the intent, else a new one.
     */
    public static String getUUID(Intent intent) {
        String uuid = intent.getStringExtra(KEY_UUID);
        return uuid != null ? uuid : UUID.randomUUID().toString();
    }
}

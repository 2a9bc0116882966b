package se.obvonia.android.mobitime.GDPR.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.util.ByteArrayInput;

/**
 * What the app knows of the user: whether the user is anonymous or known, then each resource
 * agreement's region and text: the copy agreed to, else the resource as the server has it now.
 */
public class PersonalInformationActivity extends ActivityX {
    public enum PI_STATE { ANONYMOUS, KNOWN }

    private static final String KEY_AGREEMENTS = "key_agreements";
    private static final String KEY_PI_STATE = "key_pi_state";

    /**
     * Shows the agreements with their texts; the one caller passes gdpr's own agreements, no title
     * (null) and showTexts true.
     */
    public static Intent getIntent(Context context, GDPRResourceAgreement gdpr, Vector<ResourceAgreement> agreements, Region region,
                                   String title, PI_STATE state, boolean showTexts) {
        return new Intent(context, PersonalInformationActivity.class)
                .putExtra(KEY_AGREEMENTS, agreements)
                .putExtra(KEY_REGION, region)
                .putExtra(KEY_PI_STATE, state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        final Intent intent = getIntent();
        setToolbarTitle(R.string.tr_16_841);
        final List<?> agreements = (List<?>) intent.getSerializableExtra(KEY_AGREEMENTS);
        final String state = getString(intent.getSerializableExtra(KEY_PI_STATE) == PI_STATE.KNOWN ? R.string.pi_known : R.string.pi_anonymous);
        showRows(() -> {
            List<String> rows = new ArrayList<>();
            rows.add(state);
            for (Object o : agreements) {
                ResourceAgreement ra = (ResourceAgreement) o;
                rows.add(ra.regionName + "\n" + text(ra));
            }
            return rows;
        });
    }

    private static String text(ResourceAgreement ra) {
        try {
            byte[] text = ra.agreement != null ? ra.agreement : ResourceRequests.getResource(ra.getResourceIdentifier());
            return ByteArrayInput.getString(text).trim();
        } catch (Exception e) {
            return DialogMessages.getErrorMessage(e);
        }
    }
}

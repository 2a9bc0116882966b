/*
 * The whole screen is a padded TextView that ends up holding the outcome. The serialized request
 * from the intent is posted as the body to the billing service's register action, with the user id
 * in the query. Field 2 of the answer chooses between the "registered" and "unpaid" texts, and any
 * exception becomes the error text.
 */
package se.obvonia.android.mobitime.payment.Activities;

import android.os.Bundle;
import android.widget.TextView;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.patternticket.Helpers.TicketBlobbServiceHelper;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Registers a payment method (key_register_payment) with the billing service: sends the request in
 * key_request ({3: uuid, 5: region, 22: -1}) and says whether the service completed the payment
 * (answer {1: id, 2: paid}).
 */
public class PaymentActivity extends AbstractPaymentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView message = new TextView(this);
        // 16 dp turned into pixels, e.g. a density of 2 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setTextSize(16);
        setContentView(message);
        setToolbarTitle(R.string.tr_16_435);

        // The extra must hold a ProtocolBufferOutput; when it is absent, request is null and the
        // resulting NullPointerException in the background is caught and shown as the error text.
        final ProtocolBufferOutput request = (ProtocolBufferOutput) getIntent().getSerializableExtra(KEY_REQUEST);
        final String path = TicketBlobbServiceHelper.PAY_PATH + "?a=register&u=" + StringUtils.urlEncode(TicketBlobbServiceHelper.getUserId(this));
        startLoadingAnimation();
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                String text;
                try {
                    // An answer without field 2 counts as unpaid.
                    boolean paid = new ProtocolBufferInput(XConnector.load(path, request.toByteArray())).getBoolean(2, false);
                    text = getString(paid ? R.string.payment_registered : R.string.payment_unpaid);
                } catch (Exception e) {
                    text = getString(R.string.payment_error, DialogMessages.getErrorMessage(e));
                }
                final String result = text;
                // The text is set on the UI thread, since views may only be touched there.
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingAnimation();
                        message.setText(result);
                    }
                });
            }
        });
    }
}

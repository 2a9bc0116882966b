package se.obvonia.android.mobitime.tools.Activities;

import android.os.Bundle;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.patternticket.Helpers.TicketBlobbServiceHelper;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

/**
 * The user's orders as the billing service holds them (its paid ones): product and when it was paid.
 */
public class TicketLogActivity extends ActivityX {
    /** The answer's orders, repeated, each {4: product, 6: paid at (ms)}. */
    private static final int KEY_ORDERS = 3;
    private static final int KEY_PRODUCT = 4;
    private static final int KEY_PAID_AT = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        setToolbarTitle(R.string.tr_16_31);
        final String path = TicketBlobbServiceHelper.PAY_PATH + "?a=orders&u=" + StringUtils.urlEncode(TicketBlobbServiceHelper.getUserId(this));
        showRows(() -> {
            List<String> rows = new ArrayList<>();
            ProtocolBufferInput[] orders = new ProtocolBufferInput(XConnector.load(path)).getProtocolBufferInputArray(KEY_ORDERS);
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            for (int i = 0; orders != null && i < orders.length; i++) {
                rows.add(getString(R.string.orders_row, orders[i].getString(KEY_PRODUCT),
                        format.format(new Date(orders[i].getInt64(KEY_PAID_AT, 0)))));
            }
            if (rows.isEmpty()) rows.add(getString(R.string.orders_none));
            return rows;
        });
    }
}

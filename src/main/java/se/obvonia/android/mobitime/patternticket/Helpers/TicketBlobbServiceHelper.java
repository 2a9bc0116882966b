/*
 * The list request carries this installation's user id and the screen's region. It loads in the
 * background and decodes each returned ticket only to get its name for a choice dialog. Choosing a
 * name passes that ticket's raw bytes to a new TicketFragment placed over the screen. The user id
 * is made once and kept in the activity's shared preferences file, so the ticket and billing
 * services see the same user across runs.
 */
package se.obvonia.android.mobitime.patternticket.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.UUID;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.patternticket.Fragments.TicketFragment;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

/**
 * The tickets of the user, shown from a screen: the ticket service's list, and a chosen ticket
 * in a TicketFragment over the screen.
 */
public class TicketBlobbServiceHelper {
    /**
     * Relative paths given to XConnector; TicketFragment and PaymentActivity build their requests
     * from these too.
     */
    public static final String TICKET_PATH = "/cgi/mtc/ticket";
    public static final String PAY_PATH = "/cgi/mtc/pay";
    private static final String KEY_USER_ID = "key_user_id";

    private final ActivityX activity;

    public TicketBlobbServiceHelper(ActivityX activity) {
        this.activity = activity;
    }

    /**
     * This installation's user id at the ticket and billing services, made once and kept.
     */
    public static synchronized String getUserId(Context context) {
        // The method is synchronized, so two threads in one process cannot both find no id and
        // save different ones; apply makes the new id readable from the preferences at once, even
        // before it is written to disk.
        SharedPreferences prefs = context.getSharedPreferences(ActivityX.PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, id).apply();
        }
        return id;
    }

    /**
     * Loads the user's tickets of the screen's region and lists them in a dialog; choosing one
     * opens it.
     */
    public void showTicketList() {
        // E.g. "?a=list&u=" + encoded id + "&r=" + region id.
        final String path = TICKET_PATH + "?a=list&u=" + StringUtils.urlEncode(getUserId(activity)) + "&r=" + activity.getRegionID();
        activity.startLoadingAnimation();
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                byte[][] tickets = null;
                String error = null;
                try {
                    tickets = new ProtocolBufferInput(XConnector.load(path)).getByteArrayArray(1);
                } catch (IOException | RuntimeException e) {
                    error = e.getMessage();
                }
                // A missing field 1 counts as no tickets and leads to the "no tickets" message
                // instead of an error.
                final byte[][] found = tickets == null ? new byte[0][] : tickets;
                final String message = error;
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is shown for an activity that is finishing or destroyed.
                        if (activity.isActivityDestoyedOrFinishing())
                            return;
                        activity.stopLoadingAnimation();
                        if (message != null)
                            ActivityX.showDialog(activity, activity.getString(R.string.tickets_error, message));
                        else
                            showList(found);
                    }
                });
            }
        });
    }

    private void showList(final byte[][] tickets) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.tickets_title)
                .setNegativeButton(R.string.tr_0_0, null);
        if (tickets.length == 0) {
            builder.setMessage(R.string.tickets_none);
        } else {
            String[] names = new String[tickets.length];
            for (int i = 0; i < tickets.length; i++)
                names[i] = new PatternTicket(new ProtocolBufferInput(tickets[i])).name;
            // The item index which maps to the same index in tickets; the raw bytes are passed on,
            // and the fragment decodes them again.
            builder.setItems(names, (dialog, which) -> showTicket(tickets[which]));
        }
        builder.show();
    }

    /** Shows the ticket in a TicketFragment over the screen's content; back closes it. */
    private void showTicket(byte[] ticket) {
        // Putting it on the back stack lets back remove the fragment and show the screen again.
        TransactionCommitHelper.commit(activity.getSupportFragmentManager(), activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, TicketFragment.newInstance(ticket)).addToBackStack(null));
    }
}

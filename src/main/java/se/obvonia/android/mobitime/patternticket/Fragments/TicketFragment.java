/*
 * Every service call for the shown ticket goes through request. It appends the URL-encoded id of
 * the ticket currently in the view, loads the answer in the background and hands it to an
 * IOnAnswer on the UI thread. The listener maps the ticket's buttons to these calls. Verify,
 * refund and activate replace the shown ticket with the one the service answers; log, receipt and
 * order show dialogs or reopen the ticket list. The view is made in onCreateView, which must run
 * before onResume starts the redraw loop and before any request, since both use it.
 */
package se.obvonia.android.mobitime.patternticket.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Helpers.TicketBlobbServiceHelper;
import se.obvonia.android.mobitime.patternticket.Models.PTLogEvent;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.net.XConnector;
import se.obvonia.customui.TicketView;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Shows one ticket (its protocol buffer in the key_ticket argument) in a TicketView, redrawn while
 * the fragment is resumed, and does what the ticket's buttons ask through the ticket service.
 */
public class TicketFragment extends XFragment {
    /**
     * newInstance stores the ticket bytes under this key and onCreateView reads them back, so a
     * recreated fragment can rebuild its view from the arguments alone.
     */
    public static final String KEY_TICKET = "key_ticket";

    /**
     * Milliseconds between redraws: at 100 the view is invalidated about ten times a second while
     * resumed.
     */
    private static final long REDRAW_INTERVAL = 100;

    /**
     * What a TicketView reports from its ticket.
     */
    public interface ITicketFragmentListener {
        /** The ticket's client state changed: ask the service how it stands. */
        void onTriggerVerify();

        void onRefundTicket();

        void onTicketActivated(PatternTicket ticket, int count);

        void onShowTicketDetails();

        void onRequestReceipt();

        void onGoBuyTicket();
    }

    private TicketView ticketView;

    /**
     * Reposts itself each time it runs, so a single post keeps it going until removeCallbacks;
     * posting it twice would run two loops side by side.
     */
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            ticketView.invalidate();
            ticketView.postDelayed(this, REDRAW_INTERVAL);
        }
    };

    /**
     * The bytes must be a protocol buffer PatternTicket can read; they are decoded again in each
     * onCreateView.
     */
    public static TicketFragment newInstance(byte[] ticket) {
        TicketFragment fragment = new TicketFragment();
        Bundle args = new Bundle();
        args.putByteArray(KEY_TICKET, ticket);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the barcode toggle never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ticketView = (TicketView) inflater.inflate(R.layout.fragment_ticket, container, false);
        ticketView.setListener(listener);
        ticketView.setTicket(new PatternTicket(new ProtocolBufferInput(getArguments().getByteArray(KEY_TICKET))), getRegion());
        return ticketView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ticket, menu);
    }

    /** The menu item switches between the ticket and its barcode. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_ticket_barcode)
            return super.onOptionsItemSelected(item);
        ticketView.toggleType();
        // Redraws at once instead of waiting up to one redraw interval.
        ticketView.invalidate();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the redraw loop; it stops only in onPause, so each resume starts exactly one
        // loop.
        ticketView.post(redraw);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the loop so the view is not invalidated while the fragment is off screen.
        ticketView.removeCallbacks(redraw);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ticketView.cleanUp();
    }

    /** Does what the ticket's buttons ask. */
    private final ITicketFragmentListener listener = new ITicketFragmentListener() {
        @Override
        public void onTriggerVerify() {
            // True makes the answer also stamp the view's last-verify time.
            updateTicket("verify", true);
        }

        @Override
        public void onRefundTicket() {
            updateTicket("refund", false);
        }

        @Override
        public void onTicketActivated(PatternTicket ticket, int count) {
            // The count rides in the query, e.g. count 2 gives "?a=activate&n=2&id=" followed by
            // the id.
            updateTicket("activate&n=" + count, false);
        }

        @Override
        public void onShowTicketDetails() {
            request(TicketBlobbServiceHelper.TICKET_PATH + "?a=log&id=", new IOnAnswer() {
                public void onAnswer(ProtocolBufferInput answer) {
                    // Field 1 holds the repeated events; when it is absent the log is empty and
                    // the dialog text is blank.
                    ProtocolBufferInput[] items = answer.getProtocolBufferInputArray(1);
                    PTLogEvent[] log = new PTLogEvent[items == null ? 0 : items.length];
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < log.length; i++) {
                        log[i] = new PTLogEvent(items[i]);
                        // Each line reads date-time, two spaces, the event's name from text table
                        // 18, a space and the event's text; trim drops the last newline.
                        text.append(DateFormat.getDateTimeInstance().format(new Date(log[i].time))).append("  ")
                                .append(MobiTimeApplication.instance.resolveString(18, log[i].event)).append(' ')
                                .append(log[i].text).append('\n');
                    }
                    // The view gets the decoded events as well as the dialog.
                    ticketView.setLog(log);
                    ActivityX.showDialog(getActivity(), getString(R.string.tickets_log), text.toString().trim());
                }
            });
        }

        @Override
        public void onRequestReceipt() {
            request(TicketBlobbServiceHelper.TICKET_PATH + "?a=receipt&id=", new IOnAnswer() {
                public void onAnswer(ProtocolBufferInput answer) {
                    // The receipt arrives as text in field 1.
                    ActivityX.showDialog(getActivity(), getString(R.string.tickets_receipt), answer.getString(1));
                }
            });
        }

        /**
         * Orders the ticket's product again from the billing service; its payment is not completed here.
         */
        @Override
        public void onGoBuyTicket() {
            // The id is sent as t; an answer with field 2 true reloads the ticket list through the
            // activity's helper, while false or absent shows the unpaid dialog.
            request(TicketBlobbServiceHelper.PAY_PATH + "?a=order&t=", new IOnAnswer() {
                public void onAnswer(ProtocolBufferInput answer) {
                    if (answer.getBoolean(2, false))
                        TicketFragment.this.getActivityX().ticketBlobbServiceHelper.showTicketList();
                    else
                        ActivityX.showDialog(getActivity(), getString(R.string.tickets_unpaid));
                }
            });
        }
    };

    /** Sends the action for this ticket and shows the ticket the service answers. */
    private void updateTicket(String action, final boolean verify) {
        // E.g. action "refund" loads TICKET_PATH + "?a=refund&id=" followed by the encoded id.
        request(TicketBlobbServiceHelper.TICKET_PATH + "?a=" + action + "&id=", new IOnAnswer() {
            public void onAnswer(ProtocolBufferInput answer) {
                // The last-verify time is taken when the answer arrives, not when the request was
                // sent.
                if (verify)
                    ticketView.setLastVerify(XUtils.getTime());
                // Later requests use the id of this new ticket, because request reads the id from
                // the view.
                ticketView.setTicket(new PatternTicket(answer), getRegion());
                ticketView.invalidate();
            }
        });
    }

    private interface IOnAnswer {
        void onAnswer(ProtocolBufferInput answer);
    }

    /** Loads path + the ticket's id in the background and hands the answer on on the UI thread. */
    private void request(String path, final IOnAnswer onAnswer) {
        // The URL is built on the UI thread before the background work, from the ticket shown at
        // the moment of the call.
        final String url = path + StringUtils.urlEncode(ticketView.getTicket().id);
        startLoadingAnimation();
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                ProtocolBufferInput answer = null;
                Exception error = null;
                try {
                    answer = new ProtocolBufferInput(XConnector.load(url));
                } catch (IOException | RuntimeException e) {
                    error = e;
                }
                // Copied into finals so the UI-thread runnable can read them.
                final ProtocolBufferInput received = answer;
                final Exception e = error;
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the fragment has left its activity, the answer is dropped and no
                        // dialog or view update runs.
                        if (!isAddedAndNotDestroyed())
                            return;
                        stopLoadingAnimation();
                        if (e != null)
                            ActivityX.showDialog(getActivity(), getString(R.string.tickets_error, e.getMessage()));
                        else
                            onAnswer.onAnswer(received);
                    }
                });
            }
        });
    }
}

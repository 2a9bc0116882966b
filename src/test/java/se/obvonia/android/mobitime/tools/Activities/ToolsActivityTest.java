package se.obvonia.android.mobitime.tools.Activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Helpers.TicketBlobbServiceHelper;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.customui.listdata.IconTextData;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.stubs.server.BillingHandler;
import se.obvonia.stubs.server.StandInServerRule;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own rule instance
     * and server.
     */
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Captured when the test object is built, so it holds the locale that was in force before this
     * test ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() { Locale.setDefault(locale); }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds in all. Each sleep lets background work
     * advance, and each idle runs whatever that work posted to the main thread. The final assert
     * fails the test if the condition never held, instead of letting it go on with a half-loaded
     * screen.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Started as the app starts its screens: key_region_id and key_region. */
    private static ToolsActivity start(Region region) throws Exception {
        return start(new Intent().putExtra("key_region_id", region.regionId).putExtra("key_region", region));
    }

    private static ToolsActivity start(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume, but the list is filled
        // later. Waiting for the adapter keeps rows(...) from reading a null adapter.
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
        await(() -> activity.listView.getAdapter() != null);
        return activity;
    }

    private static Region region(int id) throws Exception {
        // region(1) yields the region with id 1 as the application loads it. An id with no match
        // fails the test, with that id as the message.
        for (Region r : MobiTimeApplication.instance.loadRegions()) if (r.regionId == id) return r;
        throw new AssertionError(id);
    }

    /** A region the server does not list: no texts. */
    private static Region region(int features, int flags) {
        // Encodes id 9 with only features and flags, then parses the bytes back, so the Region
        // carries nothing else.
        return new Region(new ProtocolBufferInput(new ProtocolBufferOutput().write(Region.KEY_REGION_ID, 9)
                .write(Region.KEY_FEATURES, features).write(Region.KEY_FLAGS, flags).toByteArray()));
    }

    private static List<String> rows(ToolsActivity activity) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = activity.listView.getAdapter();
        // Every row is expected to be a Row whose data is IconTextData; its text is the label the
        // tests match on.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(((IconTextData) ((Row) adapter.getItem(i)).getData()).text);
        return rows;
    }

    /** Taps the row; with a class, checks that it starts that screen with the region and gives the Intent. */
    private static Intent click(ToolsActivity activity, String row, Class<?> opens) {
        // Finds the row by its visible text in the current language, so callers pass translated
        // labels once the language has changed. The position also serves as the item id.
        int position = rows(activity).indexOf(row);
        activity.listView.performItemClick(null, position, position);
        if (opens == null) return null;
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(opens.getName(), next.getComponent().getClassName());
        // The started screen must receive the same region id; with 0 as the default, an absent
        // extra fails unless the id is 0.
        assertEquals(activity.getRegionID(), next.getIntExtra("key_region_id", 0));
        return next;
    }

    private static String dialogMessage(Runnable action) throws InterruptedException {
        // The previous dialog is kept so the wait below can tell a new dialog from one left by an
        // earlier tap. The check compares references, so a new dialog with the same text still
        // counts as new.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        await(() -> ShadowDialog.getLatestDialog() != before);
        // Reads the text of the platform message view, android.R.id.message, of the newest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> screen(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        // Builds a separate screen from the given Intent and reads its android.R.id.list,
        // expecting each item to be a plain String.
        ListView list = Robolectric.buildActivity(type, intent).setup().get().findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private static String file(String name) throws Exception {
        // The path is relative to the working directory of the test run. Trimming drops
        // surrounding whitespace, so the text compares equal to what a screen shows.
        return new String(Files.readAllBytes(Paths.get("stubs/data/1", name)), "UTF-8").trim();
    }

    @Test
    public void rowsFollowTheRegionsFeaturesAndFlags() throws Exception {
        // Region 1 shows all eight rows, with the label "Your personal data" where regions without
        // texts show "Personal information".
        assertEquals(asList("Tickets", "Payment methods", "Orders", "Booked journeys", "Journey terms",
                "Your personal data", "Language", "About"), rows(start(region(1))));
        // No downloaded texts: the app's own. Orders need the flag and tickets both.
        assertEquals(asList("Tickets", "Journey terms", "Personal information", "Language", "About"), rows(start(region(0, 0x200))));
        // Features 0x2000 | 0x8000, that is 0xA000, add Payment methods and Booked journeys to the
        // base rows, while flags 0 still keep Orders out.
        assertEquals(asList("Tickets", "Payment methods", "Booked journeys", "Journey terms", "Personal information",
                "Language", "About"), rows(start(region(0x2000 | 0x8000, 0))));
    }

    @Test
    public void ticketRowsShowWhatTheUnpaidBillingServiceHolds() throws Exception {
        ToolsActivity activity = start(region(1));
        // Tickets starts no screen, only a dialog; with no tickets held, it reads tickets_none.
        assertEquals(activity.getString(R.string.tickets_none), dialogMessage(() -> click(activity, "Tickets", null)));

        Intent payment = click(activity, "Payment methods", PaymentActivity.class);
        assertTrue(payment.getBooleanExtra("key_register_payment", false));
        // The request travels as a serialized ProtocolBufferOutput. It is parsed again so fields
        // 5, 22 and 3 can be checked; field 3 must match the uuid passed beside it.
        ProtocolBufferInput request = new ProtocolBufferInput(((ProtocolBufferOutput) payment.getSerializableExtra("key_request")).toByteArray());
        assertEquals(1, request.getInt32(5));
        assertEquals(-1L, request.getInt64(22));
        assertEquals(payment.getStringExtra("key_uuid"), request.getString(3));
        // PaymentActivity is run from that same Intent. Its first content child is the message
        // view, which fills in asynchronously, hence the wait below.
        ViewGroup content = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get().findViewById(android.R.id.content);
        TextView message = (TextView) content.getChildAt(0);
        await(() -> message.getText().length() > 0);
        assertEquals(activity.getString(R.string.payment_unpaid), message.getText().toString());

        Intent orders = click(activity, "Orders", TicketLogActivity.class);
        BillingHandler.Order order = BillingHandler.order(TicketBlobbServiceHelper.getUserId(activity), 1, "single");
        assertEquals(asList(activity.getString(R.string.orders_none)), screen(TicketLogActivity.class, orders));
        BillingHandler.markPaid(order.id);
        // The same Intent is replayed on a fresh screen, which loads again and now lists the order
        // with its paid state.
        List<String> paid = screen(TicketLogActivity.class, orders);
        assertEquals(1, paid.size());
        assertTrue(paid.get(0), paid.get(0).startsWith("single, paid "));
    }

    @Test
    public void bookingsAndAboutRowsOpenTheirScreens() throws Exception {
        ToolsActivity activity = start(region(1));
        // The Intent from the tap is fed straight into the bookings screen, so that screen loads
        // with the region extra the Intent carries.
        List<String> bookings = screen(MyBookedJourneysActivity.class, click(activity, "Booked journeys", MyBookedJourneysActivity.class));
        // Today's 00:00 booking has left; the others, soonest first.
        assertEquals(2, bookings.size());
        assertTrue(bookings.get(0), bookings.get(0).endsWith("\nLillby vägskäl → Norrby station"));
        assertTrue(bookings.get(1), bookings.get(1).endsWith("\nNorrby station → Åsen"));
        // About is only checked for the screen it starts.
        click(activity, "About", AboutActivity.class);
    }

    @Test
    public void personalInformationIsAnonymousUntilAnAgreementIsSaved() throws Exception {
        ToolsActivity activity = start(region(1));
        // With no agreement saved, the screen is headed pi_anonymous and lists the region's text,
        // prefixed by the region name Norrby.
        Intent anonymous = click(activity, "Your personal data", PersonalInformationActivity.class);
        assertEquals(asList(activity.getString(R.string.pi_anonymous), "Norrby\n" + file("gdpr.txt")),
                screen(PersonalInformationActivity.class, anonymous));
        // The placeholder is saved once.
        click(activity, "Your personal data", PersonalInformationActivity.class);
        assertEquals(1, GDPRResourceAgreement.instanceAndLoadAgreements().getResourceAgreements().size());

        // A second agreement for another resource and region name. The screen later shows its
        // agreement bytes, not the empty array passed to the constructor.
        ResourceAgreement agreed = new ResourceAgreement(new ResourceIdentifier(2, 0, "gdpr.txt"), new byte[0], "Soderby");
        agreed.agreement = "Agreed text".getBytes("UTF-8");
        GDPRResourceAgreement.instanceAndLoadAgreements().addIfNotExist(agreed);
        // With this agreement saved next to the placeholder, the heading turns to pi_known and the
        // new entry follows the Norrby one.
        Intent known = click(activity, "Your personal data", PersonalInformationActivity.class);
        assertEquals(asList(activity.getString(R.string.pi_known), "Norrby\n" + file("gdpr.txt"), "Soderby\nAgreed text"),
                screen(PersonalInformationActivity.class, known));
    }

    private static Dialog languages(ToolsActivity activity) throws InterruptedException {
        // The row is found through the string resource rather than a fixed text, so the helper
        // works in either language.
        click(activity, activity.getString(R.string.tr_16_202), null);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("lang_selection") != null);
        // The dialog is shown through a DialogFragment, which is committed asynchronously, hence
        // the wait for its tag.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lang_selection")).getDialog();
    }

    private static ListView list(Dialog dialog) {
        // The choices sit in the dialog's custom view area; its first child is taken to be the
        // list.
        return (ListView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private static boolean checked(ListView list, int position) {
        // Binds a fresh row view for the position and reads its radio button, so the result
        // reflects the adapter's state, not a view on screen.
        return ((RadioButton) list.getAdapter().getView(position, null, list).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void languageChoiceRestartsTheScreenInThatLanguage() throws Exception {
        ToolsActivity activity = start(region(1));
        ListView list = list(languages(activity));
        // The current language is marked.
        assertEquals("Svenska", ((TextCheckboxData) list.getAdapter().getItem(1)).mText);
        // Row 0, English, is the language the rows are currently shown in.
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 1));

        // No choice: all stays as it was.
        languages(activity).cancel();
        // Runs the cancel callbacks before checking that nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        list = list(languages(activity));
        // Tapping row 1, Svenska, saves "sv" under key_language and finishes the screen, starting
        // a new ToolsActivity in its place.
        list.getAdapter().getView(1, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("sv", activity.getSharedPreferences("pref_file_main", Context.MODE_PRIVATE).getString("key_language", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolsActivity.class.getName(), restart.getComponent().getClassName());

        // The restart Intent still carries region 1, so the same rows come back, now in Swedish.
        ToolsActivity swedish = start(restart);
        assertEquals(1, swedish.getRegionID());
        assertEquals("Inställningar", swedish.getSupportActionBar().getTitle());
        assertEquals(asList("Biljetter", "Betalsätt", "Beställningar", "Bokade resor", "Resevillkor",
                "Personuppgifter", "Språk", "Om appen"), rows(swedish));
        // The ticket log reads the same texts, else the app's own.
        assertEquals("Köpt", MobiTimeApplication.instance.resolveString(18, 1));
        assertEquals("Händelse", MobiTimeApplication.instance.resolveString(18, 0));

        // English again brings the English texts back.
        list = list(languages(swedish));
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is English; the next restart brings back the English title and labels.
        ToolsActivity english = start(shadowOf(swedish).getNextStartedActivity());
        assertEquals("Settings", english.getSupportActionBar().getTitle());
        assertEquals(asList("Tickets", "Payment methods", "Orders", "Booked journeys", "Journey terms",
                "Your personal data", "Language", "About"), rows(english));
    }

    @Test
    public void termsOfTheRegionOrTheErrorAreShown() throws Exception {
        ToolsActivity activity = start(region(1));
        // Region 1 has a terms file, and the dialog shows its text; the message is trimmed to
        // match the trimmed file.
        assertEquals(file("journeyterms.txt"), dialogMessage(() -> click(activity, "Journey terms", null)).trim());
        ToolsActivity noTerms = start(region(2));
        // Region 2 has no terms text, so the dialog instead shows an error message naming
        // journeyterms.txt.
        assertTrue(dialogMessage(() -> click(noTerms, "Journey terms", null)).contains("journeyterms.txt"));
    }
}

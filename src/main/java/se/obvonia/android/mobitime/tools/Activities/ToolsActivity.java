/*
 * Shows a menu of tool rows and opens the screen, download or dialog each row asks for. On
 * creation a language resource is fetched on a background thread; if that fails, a Language built
 * from null is used instead, and the list is filled on the UI thread either way. Once language is
 * set, the list is built again on every resume. Each row carries an Integer tag that onItemClick
 * switches on. Dialog results return through onResult, and the terms download reports back through
 * process, onSuccess and onError, with at most one such task held in fetchResourceTask.
 */
package se.obvonia.android.mobitime.tools.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.dialogfragments.SimpleMessageDialogFragment;
import se.obvonia.android.dialogfragments.SingleChoiseDialogFragment;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.tools.Adapters.ToolsAdapter;
import se.obvonia.android.net.XConnector;
import se.obvonia.customui.listdata.IconTextData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Acts as its own list click listener, dialog result receiver and FetchResourceTask callback
 * target, so every one of these callbacks lands in this one instance.
 */
public class ToolsActivity extends ActivityX implements AdapterView.OnItemClickListener, SingleChoiseDialogFragment.IOnResult, FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess
{
    @BindView(android.R.id.list)
    protected ListView listView;

    /**
     * Holds the current terms download. showTerms sets it and cancelResourceTask clears it, so
     * starting a new download always cancels the previous one first.
     */
    private FetchResourceTask fetchResourceTask;

    /**
     * Row tags and dialog request ids. The row tags must stay distinct from one another because
     * onItemClick switches on them, and the request ids are matched in onResult.
     */
    private static final int ABOUT = 0;
    private static final int TICKETS = 9;
    private static final int TICKET_PAYMENTMETHODS = 3;
    private static final int TICKET_ORDERS = 4;
    private static final int REQUEST_LANGUAGE = 4078;
    private static final int LANGUAGES = 7;
    private static final int REQUEST_PHONE_NUMBER = 3855;
    private static final int BOOKED_JOURNEYS = 10;
    private static final int JOURNEY_TERMS = 11;

    private static final int PERSONAL_INFORMATION = 12;

    /**
     * Stays null until the background load finishes. createAdapter reads it for the personal
     * information label, so the list cannot be built before it is set.
     */
    public Language language;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        ButterKnife.bind(this);
        setToolbarTitle(R.string.tr_16_596);

        // fetch language texts from server
        // if language texts are fetched, create the content
        if(this.language == null) {
            // The loading animation runs until one of the UI-thread callbacks below stops it,
            // whether the load succeeded or failed.
            Async.startLoadingAnimation(this);
            final ToolsActivity activity = this;
            Async.startWithRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks for the language resource of this activity's region, with 0 as the
                        // middle identifier part.
                        ResourceIdentifier resourceIdentifier = new ResourceIdentifier(activity.region_id, 0, Language.getResourceID());
                        final byte[] resource = ResourceRequests.getResource(resourceIdentifier);
                        // The Language object and the adapter are created back on the UI thread,
                        // because createAdapter touches the ListView.
                        Async.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.language = new Language(resource);
                                Async.stopLoadingAnimation(activity);
                                createAdapter();
                            }
                        });
                    } catch (Exception e) {
                        // Any failure, including a network error, falls through to the built-in
                        // language, so the list is still built.
                        e.printStackTrace();
                        // language not loaded from server, use built-in language
                        Async.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.language = new Language(null);
                                Async.stopLoadingAnimation(activity);
                                createAdapter();
                            }
                        });
                    }
                }
            });
        }
        // The divider and click listener are set at once, but the list stays empty until
        // createAdapter runs from a load callback.
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
    }

    /**
     * Rebuilds the rows in a fixed order, with some rows only for regions that have the matching
     * feature or flag bits. For example, a region whose features hold 2048 but not 32768, and
     * whose flags lack 0x200, gets six rows: tickets, payment methods, journey terms, personal
     * information, languages and about.
     */
    private void createAdapter() {
        List<ListData> list = new ArrayList<ListData>();
        IconTextData row;

        Region region = this.getRegion();
        // True if either bit is set, so a region with only one of the two still gets the payment
        // row.
        boolean hasTickets = hasFeature(region, 8192) || hasFeature(region, 2048);

        row = new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_tickets, getString(R.string.tr_16_24), TICKETS);
        list.add(row);

        // Only add payment method and order rows if region has ticket payment
        if(hasTickets) {
            row = new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_payment_methods, getString(R.string.tr_16_435), TICKET_PAYMENTMETHODS);
            list.add(row);
            // The orders row also needs bit 0x200 in the region's flags, on top of hasTickets.
            if ((region.flags & 0x200) != 0)
            {
                row = new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_tickets, getString(R.string.tr_16_31), TICKET_ORDERS);
                list.add(row);
            }
        }
        if(ActivityX.regionHasFeature(region.features , 32768))
        {
            row = new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_bookings, getString(R.string.tr_16_666), BOOKED_JOURNEYS);
            list.add(row);
        }

        row = new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_journeyterms, getString(R.string.tr_16_381), JOURNEY_TERMS);
        list.add(row);

        // Unlike the other labels, this text comes from the loaded Language and not from
        // getString, which is why language must be non-null here.
        row = new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_gdpr, language.get(R.string.tr_16_841), PERSONAL_INFORMATION);
        list.add(row);

        row = new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_language, getString(R.string.tr_16_202), LANGUAGES);
        list.add(row);

        row = new IconTextData(RowType.ROW_ICON_TEXT, R.drawable.ic_about, getString(R.string.tr_16_595), ABOUT);
        list.add(row);

        // A new adapter replaces the old one on each call, so a rebuild reflects the region as it
        // is now.
        ToolsAdapter adapter = new ToolsAdapter(this, list, getRegionID());
        listView.setAdapter(adapter);
    }

    /**
     * Bitmask test. A feature value with several bits set returns true if any of them is present.
     * For example, features 10240 (8192 + 2048) with feature 8192 leaves 8192, which is non-zero,
     * so the result is true.
     */
    public static boolean hasFeature(Region region, int feature) {
        return ((region.features & feature) != 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Skipped while the first load is still running, since createAdapter needs language; that
        // first build comes from the load callback instead.
        if (this.language != null) {
            ToolsActivity.this.createAdapter();
        }
    }

    protected void onPause() {
        super.onPause();
        // Stops the loading animation and drops any pending terms download when the screen leaves
        // the foreground.
        cancelResourceTask();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Row row = (Row) parent.getItemAtPosition(position);
        final ListData data = (ListData) row.getData();

        int action;
        // Rows whose tag is not an Integer are ignored.
        if (data.tag instanceof Integer) {
            action = (Integer)data.tag;
        } else {
            return;
        }

        switch (action) {
            case TICKETS:
                ticketBlobbServiceHelper.showTicketList();
                break;
            case ABOUT:
                startNewActivity(new Intent(this, AboutActivity.class));
                break;
            case LANGUAGES:
                onNewLanguageSelected();
                break;
            case TICKET_PAYMENTMETHODS: {
                final Intent intent = new Intent(this, PaymentActivity.class);
                // The payment screen gets a request built from field 5 (region id), field 22 (-1)
                // and field 3 (the uuid read from this activity's own intent). The uuid is also
                // passed as a plain extra.
                intent.putExtra("key_register_payment", true);
                intent.putExtra("key_region_id", getRegionID());
                ProtocolBufferOutput pb = new ProtocolBufferOutput();
                pb.write(5, getRegionID());
                pb.write(22, -1L);
                String uuid = AbstractPaymentActivity.getUUID(getIntent());
                pb.write(3, uuid);
                intent.putExtra("key_uuid", uuid);
                intent.putExtra("key_request", pb);
                startNewActivity(intent);
                break;
            }
            case TICKET_ORDERS: {
                startNewActivity(new Intent(this, TicketLogActivity.class));
                break;
            }
            case BOOKED_JOURNEYS: {
                startNewActivity(new Intent(this, MyBookedJourneysActivity.class));
                break;
            }
            case JOURNEY_TERMS: {
                showTerms();
                break;
            }



            case PERSONAL_INFORMATION: {


                // The do/while(false) block works as a breakable section. The state turns KNOWN
                // only when the list is non-null and non-empty and at least one entry has a
                // non-null agreement; every early break leaves it ANONYMOUS.
                GDPRResourceAgreement gdprResourceAgreement = GDPRResourceAgreement.instanceAndLoadAgreements();
                Vector<ResourceAgreement> resourceAgreements = gdprResourceAgreement.getResourceAgreements();
                PersonalInformationActivity.PI_STATE piState = PersonalInformationActivity.PI_STATE.ANONYMOUS;
                do {
                    if(resourceAgreements == null)
                        break;
                    if(resourceAgreements.size() <= 0)
                        break;

                    boolean hasAgreement = false;

                    for(ResourceAgreement pia : resourceAgreements) {
                        if(pia.agreement != null) {
                            hasAgreement = true;
                            break;
                        }
                    }

                    if(hasAgreement == false)
                        break;
                    piState = PersonalInformationActivity.PI_STATE.KNOWN;

                }while(false);

                // When anonymous, an entry with empty data is added for "gdpr.txt" of the current
                // region. The list is then read again, so the vector passed on includes that
                // entry.
                if(piState.equals(PersonalInformationActivity.PI_STATE.ANONYMOUS) ) {
                    ResourceIdentifier resourceIdentifier = new ResourceIdentifier(this.getRegion().regionId, 0, "gdpr.txt");
                    byte[] emptyData = new byte[0];
                    ResourceAgreement ra = new ResourceAgreement(resourceIdentifier,emptyData,getRegion().name );
                    gdprResourceAgreement.addIfNotExist(ra);

                    resourceAgreements = gdprResourceAgreement.getResourceAgreements();
                }

                startNewActivity(PersonalInformationActivity.getIntent(this, gdprResourceAgreement, resourceAgreements, region, null, piState, true));
                break;
            }
        }
    }

    private void cancelResourceTask() {
        // The animation is stopped even when no task exists, so this is also used to reset the UI
        // before a new fetch.
        stopLoadingAnimation();
        if (fetchResourceTask != null) {
            fetchResourceTask.cancel(true);
            fetchResourceTask = null;
        }
    }

    private void showTerms() {
        // Cancelling first keeps only one download running and resets the animation before it is
        // started again.
        cancelResourceTask();
        startLoadingAnimation();
        fetchResourceTask = new FetchResourceTask(getRegionID(), this, this);
        // The downloaded bytes go through process to become a String, and onSuccess then shows it
        // in a dialog.
        fetchResourceTask.execute(new String[]{"journeyterms.txt"});
    }

    /**
     * Applies the locale to the default Locale, the application's resources and this context's
     * resources, then stores the choice. It then restarts this activity with the same extras and
     * no transition, so every text is loaded again in the new language.
     */
    private void onNewLanguageSelected(String langCode) {
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        MobiTimeApplication.instance.getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        MobiTimeApplication.setLanguage(langCode);
        saveToPreferences(MobiTimeApplication.instance.getBaseContext(), "pref_file_main", "key_language", langCode);
        saveToPrefs("key_language_changed", true);

        Intent intent = new Intent(this, ToolsActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Builds one checkbox row per supported language name and checks the row whose code equals the
     * current code. The codes and names arrays must share the same order, because onResult maps
     * the chosen position back into the codes array.
     */
    private void onNewLanguageSelected() {
        String currentCode = MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet();
        String[] languageCodes = MobiTimeApplication.getSupportedLanguagesCodes();
        String[] languageNames = MobiTimeApplication.getSupportedLanguagesNames();
        int langCount = languageNames.length;
        TextCheckboxData[] tcd = new TextCheckboxData[langCount];
        for (int i = 0; i < langCount; ++i) {
            String code = languageCodes[i];
            String name = languageNames[i];
            boolean selected = currentCode.equals(code);
            tcd[i] = new TextCheckboxData(RowType.ROW_CHECKBOX, name, selected);
        }
        SingleChoiseDialogFragment singleChoiseDialogFragment = new SingleChoiseDialogFragment(null, tcd, REQUEST_LANGUAGE);
        singleChoiseDialogFragment.show(this.getSupportFragmentManager(), "lang_selection");
    }

    /**
     * Asks the server to send a message to the given phone number.
     */
    private void sendSmsTo(String phone_number) {
        // A null number is ignored without any message. An empty one throws, and the catch below
        // turns that into an error dialog.
        if (phone_number != null) {
            try {
                if (phone_number.length() == 0) {
                    throw new Exception(getString(R.string.tr_16_42));
                }
                // String.valueOf never returns null, so the region parameter is always appended.
                // For example, region 5 gives "/cgi/send?number=<encoded
                // number>&type=time&region=5".
                String region = String.valueOf(getRegionID());
                final String smsUrl = "/cgi/send?number="
                        + StringUtils.urlEncode(phone_number)
                        + "&type=time"
                        + (region != null ? "&region="
                        + StringUtils.urlEncode(region) : "");
                final SimpleMessageDialogFragment dialogFragment = new SimpleMessageDialogFragment(null,
                        String.format(getString(R.string.tr_16_44), phone_number), getString(R.string.tr_0_0));
                // commitAllowingStateLoss lets the progress dialog be added even after the
                // activity state has been saved.
                getSupportFragmentManager().beginTransaction().add(dialogFragment, "sending_to_friend_dialog").commitAllowingStateLoss();
                // The request runs on a plain thread. The progress dialog is dismissed on both
                // paths, and then either the server's reply or an error is shown; a
                // SecurityException gets its own message.
                new Thread() {
                    public void run() {
                        try {
                            byte[] data = XConnector.load(smsUrl);
                            String msg = ByteArrayInput.getString(data);
                            dialogFragment.dismiss();
                            showDialog(ToolsActivity.this, msg);
                        } catch (Exception e) {
                            dialogFragment.dismiss();
                            if (e instanceof SecurityException) {
                                showDialog(ToolsActivity.this, ToolsActivity.this.getString(R.string.tr_16_3), ToolsActivity.this.getString(R.string.tr_16_197));
                            } else {
                                showDialog(ToolsActivity.this, ToolsActivity.this.getString(R.string.tr_16_3), DialogMessages.getErrorMessage(e));
                            }
                        }
                    }
                }.start();
            } catch (Exception ex) {
                showDialog(this, getString(R.string.tr_16_3), DialogMessages.getErrorMessage(ex));
            }
        }
    }

    /**
     * Every activity launched from this menu receives the current region id and region as extras.
     */
    private void startNewActivity(Intent intent) {
        intent.putExtra("key_region_id", this.getRegionID());
        intent.putExtra("key_region", this.getRegion());
        startActivityOverride(intent);
    }

    public void onResult(final int id, final int result, Intent intent) {
        // Cancelled dialogs are ignored. A missing position defaults to 0, which is the first
        // supported language code.
        if (result == Activity.RESULT_OK) {
            if (id == REQUEST_PHONE_NUMBER) {
                String phoneNumber = intent.getStringExtra("key_result");
                sendSmsTo(phoneNumber);
            } else if (id == REQUEST_LANGUAGE) {
                int langPosition = intent.getIntExtra("key_result_position", 0);
                onNewLanguageSelected(MobiTimeApplication.getSupportedLanguagesCodes()[langPosition]);
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        stopLoadingAnimation();
        if (result instanceof String) {
            showDialog(this, (String) result);
        }
    }

    @Override
    public void onError(Exception err) {
        // Clears the animation before reporting, so the spinner never stays up after a failed
        // download.
        stopLoadingAnimation();
        showDialog(this, DialogMessages.getErrorMessage(err));
    }

    @Override
    public Object process(byte[] res) throws Exception {
        return ByteArrayInput.getString(res);
    }
}

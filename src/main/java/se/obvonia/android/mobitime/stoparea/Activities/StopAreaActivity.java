/*
 * Hosts a StopAreaFragment for one stop area and answers its actions. onCreate reads the
 * LayerPoint from the intent and titles the toolbar with its name. On first creation only, it
 * hands the fragment the stop area, region id, region and a vehicle query built from both. The
 * help item leads to onShowInformation, which the fragment can also call, and the reload item
 * reaches the fragment again through its tag. The large map and a tapped row each start another
 * activity with the same region extras.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import se.obvonia.android.dialogfragments.IconDescriptionDialogFragment;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.util.StringUtils;

/**
 * A stop area's departures (StopAreaFragment), started with key_stoparea (a LayerPoint) and
 * key_region_id. A row opens the line's departures, the small map the large one.
 */
public class StopAreaActivity extends ActivityX implements StopAreaFragment.IOnAction {

    /**
     * Which view a stop area screen shows.
     */
    public enum EFRAGMENT {
        LIST, MAP, STREET_VIEW
    }

    /**
     * A row of the information dialog from its text: "symbol|description", or one plain line.
     */
    public static String[] parseString(String text) {
        // The limit of 2 splits at the first bar only: "A|B|C" gives {"A", "B|C"}, and text
        // without a bar gives a one-element array holding the whole text.
        return text.split("\\|", 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_for_list);

        // There is no null check, so the intent must carry a LayerPoint under KEY_LAYERPOINT or
        // reading its name throws.
        LayerPoint stopArea = (LayerPoint) getIntent().getSerializableExtra(StopAreaFragment.KEY_LAYERPOINT);
        setToolbarTitle(stopArea.name);

        // After a recreation the fragment manager restores the fragment it had, with its
        // arguments, so a new one is built only on the first creation.
        if (savedInstanceState == null) {
            Bundle params = new Bundle();
            params.putSerializable(StopAreaFragment.KEY_LAYERPOINT, stopArea);
            params.putInt("key_region_id", getRegionID());
            params.putSerializable("key_region", getRegion());
            params.putString(StopAreaFragment.KEY_VEHICLE_PARAMS, getVehicleParams(stopArea));
            Fragment fragment = new StopAreaFragment();
            fragment.setArguments(params);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, StopAreaFragment.TAG);
            TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
        }
    }

    private String getVehicleParams(LayerPoint stopArea) {
        // For region 5 and id X this gives "region=5&said=" followed by X URL-encoded; the large
        // map gets the same string.
        return "region=" + getRegionID() + "&said=" + StringUtils.urlEncode(stopArea.layerpointId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info_reload, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            onShowInformation();
            return true;
        } else if (item.getItemId() == R.id.menu_reload_reload) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(StopAreaFragment.TAG);
            // The instanceof check also covers a missing fragment, when findFragmentByTag returns
            // null.
            if (fragment instanceof StopAreaFragment) ((StopAreaFragment) fragment).onRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShowInformation() {
        ArrayList<Object> list = new ArrayList<Object>();
        // Each of the six strings becomes one parsed row, in this order, so the dialog lists them
        // as given.
        for (int id : new int[]{R.string.tr_16_425, R.string.tr_16_426, R.string.tr_16_427, R.string.tr_16_428, R.string.tr_16_429, R.string.tr_16_455}) {
            list.add(parseString(getString(id)));
        }
        new IconDescriptionDialogFragment(getString(R.string.tr_16_603), StopAreaFragment.viewType, list, getString(R.string.tr_0_0))
                .show(getSupportFragmentManager(), "icon_description_dialog");
    }

    @Override
    public void onLargeMap(LayerPoint stopArea) {
        Intent intent = new Intent(this, StopAreaMapActivity.class);
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_layerpoint", stopArea);
        intent.putExtra(StopAreaFragment.KEY_VEHICLE_PARAMS, getVehicleParams(stopArea));
        // Started for a result under REQUEST_STOP_AREA_MAP; the transition is set right after the
        // start call, which overridePendingTransition needs.
        startActivityForResult(intent, StopAreaMapActivity.REQUEST_STOP_AREA_MAP);
        overridePendingTransition(R.anim.activity_half_from_bottom, R.anim.activity_stay);
    }

    @Override
    public void onRowSelected(LayerPoint stopArea, String lineNo, String destination) {
        Intent intent = new Intent(this, StopAreaDetailsActivity.class);
        intent.putExtra("key_line_nr", lineNo);
        intent.putExtra("key_line_name", destination);
        intent.putExtra("key_stoparea", stopArea);
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        // Unlike the large map, this passes no vehicle query; the details screen gets the line
        // number and destination of the tapped row.
        startActivityOverride(intent);
    }
}

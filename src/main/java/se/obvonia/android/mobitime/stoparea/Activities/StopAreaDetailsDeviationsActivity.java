/*
 * Lists the deviations of one departure, read from the intent together with the stop area and line
 * title. The first row pairs the stop area's name with the departure's timetable time. One row
 * follows for each deviation text, or a single no-deviations row when there are none. The list
 * view is built in code and becomes the whole content.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.customui.listAdapters.Simple_Text_Adapter;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listrows.RowType;

/**
 * The deviations of one departure (key_journey_link) from a stop area (key_stoparea), under the
 * line's title (key_line_nr, key_line_name).
 */
public class StopAreaDetailsDeviationsActivity extends ActivityX {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        StopAreaJourneyLink departure = (StopAreaJourneyLink) intent.getSerializableExtra("key_journey_link");
        LayerPoint stopArea = (LayerPoint) intent.getSerializableExtra("key_stoparea");
        setToolbarTitle(intent.getStringExtra("key_line_nr") + " " + intent.getStringExtra("key_line_name"));

        List<TextData> rows = new ArrayList<>();
        rows.add(new TextData(RowType.ROW_SIMPLE_TEXT, new String[]{stopArea.name,
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(departure.deptime))}));
        for (String deviation : departure.deviations) {
            rows.add(new TextData(RowType.ROW_SIMPLE_TEXT, new String[]{deviation}));
        }
        // StopAreaJourneyLink turns a missing deviation list into an empty array, so this length
        // check never meets null.
        if (departure.deviations.length == 0) {
            rows.add(new TextData(RowType.ROW_SIMPLE_TEXT, new String[]{getString(R.string.sa_no_deviations)}));
        }
        ListView list = new ListView(this);
        list.setAdapter(new Simple_Text_Adapter(this, rows.toArray(new TextData[0])));
        setContentView(list);
    }
}

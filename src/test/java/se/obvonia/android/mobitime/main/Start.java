package se.obvonia.android.mobitime.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import se.obvonia.android.mobitime.Useraccount.Activities.UserAccountActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsMapActivity;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsMapActivityTest;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaMapActivity;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.tools.Activities.AboutActivity;
import se.obvonia.android.mobitime.tools.Activities.TicketLogActivity;
import se.obvonia.android.mobitime.tools.Activities.ToolsActivity;
import se.obvonia.android.net.XConnector;
import se.obvonia.stubs.server.StandInServer;

/**
 * The program's start (README): runs one screen in Robolectric, its host. Starts the server stand-in,
 * loads the region list, starts the screen -Dscreen (default tools) for the region -Dregion (default 1)
 * with the extras the app's callers pass, waits until it settles, draws it to target/screen-NAME.png
 * and prints its texts: {@code mvn -q test -Dtest=Start -Dscreen=tools}. Not named as a test, so the
 * normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** The screens by name: each one's Intent with the extras its callers pass. Add a screen here. */
    static final Map<String, BiFunction<Context, Region, Intent>> SCREENS = new LinkedHashMap<>();

    static {
        SCREENS.put("tools", (context, region) -> new Intent(context, ToolsActivity.class)
                .putExtra("key_region_id", region.regionId).putExtra("key_region", region));
        // Started from ToolsActivity's rows, which pass the same extras.
        SCREENS.put("orders", (context, region) -> SCREENS.get("tools").apply(context, region).setClass(context, TicketLogActivity.class));
        SCREENS.put("bookings", (context, region) -> SCREENS.get("tools").apply(context, region).setClass(context, MyBookedJourneysActivity.class));
        SCREENS.put("about", (context, region) -> SCREENS.get("tools").apply(context, region).setClass(context, AboutActivity.class));
        SCREENS.put("useraccount", (context, region) -> new Intent(context, UserAccountActivity.class)
                .putExtra("key_region_id", region.regionId).putExtra("key_region", region));
        // As a stop-area search starts it: Central Station; a row of its list starts the line's departures.
        SCREENS.put("stoparea", (context, region) -> new Intent(context, StopAreaActivity.class)
                .putExtra("key_region_id", region.regionId)
                .putExtra("key_stoparea", new LayerPoint("1001", "Central Station", region.regionId, 57708900, 11974600)));
        SCREENS.put("stopareadetails", (context, region) -> SCREENS.get("stoparea").apply(context, region)
                .setClass(context, StopAreaDetailsActivity.class).putExtra("key_region", region)
                .putExtra("key_line_nr", "1").putExtra("key_line_name", "Harbour"));
        // As StopAreaDetailsActivity.onShowLargeMap starts it: line 1 to Harbour at Central Station.
        SCREENS.put("stopareamap", (context, region) -> new Intent(context, StopAreaMapActivity.class)
                .putExtra("key_region_id", region.regionId).putExtra("key_region", region)
                .putExtra("key_layerpoint", new LayerPoint("1001", "Central Station", region.regionId, 57708900, 11974600))
                .putExtra("key_vehicle_params", "region=" + region.regionId + "&said=1001&no=1&to=Harbour")
                .putExtra("key_line_name", "Harbour"));
        // As the journey screens start it: a walk, line 1 to Harbour (route 1, run 7 of vehicles.txt), a walk.
        SCREENS.put("journeymap", (context, region) -> new Intent(context, JourneyDetailsMapActivity.class)
                .putExtra("key_region_id", region.regionId).putExtra("key_journey", JourneyDetailsMapActivityTest.journey())
                .putExtra("key_jrk", "1").putExtra("key_journey_list_code", "L1H"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("screen", "tools");
        BiFunction<Context, Region, Intent> screen = SCREENS.get(name);
        if (screen == null) throw new IllegalArgumentException("No screen " + name + "; the screens: " + SCREENS.keySet());
        StandInServer server = StandInServer.start(0);
        try {
            XConnector.setServer("http://127.0.0.1:" + server.getPort());
            Region region = ActivityX.findRegion(MobiTimeApplication.instance.loadRegions(), Integer.getInteger("region", 1));
            Intent intent = screen.apply(RuntimeEnvironment.getApplication(), region);
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
            View decor = activity.getWindow().getDecorView();
            List<String> texts = texts(decor, new ArrayList<>());
            // Settled: the same texts for half a second (ten seconds at most).
            for (int same = 0, i = 0; same < 10 && i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                List<String> now = texts(decor, new ArrayList<>());
                same = now.equals(texts) ? same + 1 : 0;
                texts = now;
            }
            File png = new File("target/screen-" + name + ".png");
            render(decor, png);
            System.out.println("Screen " + name + " (region " + region.regionId + " " + region.name + ") drawn to " + png);
            for (String text : texts) System.out.println("  " + text);
        } finally {
            XConnector.setServer(null);
            server.stop();
        }
    }

    private static void render(View decor, File png) throws Exception {
        DisplayMetrics metrics = decor.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown TextViews, top to bottom. */
    private static List<String> texts(View view, List<String> texts) {
        List<View> views = textViews(view, new ArrayList<>());
        views.sort(Comparator.comparingInt(v -> {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            return location[1];
        }));
        for (View v : views) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private static List<View> textViews(View view, List<View> views) {
        if (!view.isShown()) return views;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textViews(((ViewGroup) view).getChildAt(i), views);
        }
        return views;
    }
}

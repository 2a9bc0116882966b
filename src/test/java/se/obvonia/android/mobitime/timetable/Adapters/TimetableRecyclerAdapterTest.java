/*
 * Binds TimetableRecyclerAdapter's rows into view holders by hand, with a plain Activity as
 * context and no RecyclerView. The tests check texts, alternating row colours, the checksum error
 * colour, region icons, taps, and long-press removal. JUnit builds a new instance for each test,
 * so the field initialisers give each test a fresh callback and observer. The callback records
 * actions, and the observer records each removed range as start+count. current saves the MD5 of
 * the file the server serves, so only changed's checksum disagrees with the server's.
 */
package se.obvonia.android.mobitime.timetable.Adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.stubs.server.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class TimetableRecyclerAdapterTest {

	@Rule
	public final StandInServerRule server = new StandInServerRule();

	/**
	 * A plain activity supplies the context, colours and inflation for the adapter.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * This is the parent passed to onCreateViewHolder; longPressRemove also attaches item views to
	 * it.
	 */
	private final FrameLayout parent = new FrameLayout(activity);
	private final List<String> actions = new ArrayList<>();
	private final List<String> removals = new ArrayList<>();

	private final TimetableRecyclerAdapter.IOnAction callback = new TimetableRecyclerAdapter.IOnAction() {
		public void onActionRemove(TimetableReference ref) { actions.add("remove " + ref.name); }
		public void onActionUseTimetable(TimetableReference ref) { actions.add("use " + ref.name); }
	};

	// Region 1 (Norrby) has the checksum flag, region 2 (Soderby) has not and has no icon.
	private final TimetableReference changed = new TimetableReference("linje1.txt", 1, new TimeTablePreferences(new byte[16]));
	/**
	 * Assigned in the constructor because computing the digest throws checked exceptions.
	 */
	private final TimetableReference current;
	private final TimetableReference other = new TimetableReference("linje9.txt", 2, null);

	public TimetableRecyclerAdapterTest() throws Exception {
		// The digest of the file served for region 1 makes current's saved checksum equal the
		// server's.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get("stubs/data/1/linje1.txt")));
		current = new TimetableReference("linje1.txt", 1, new TimeTablePreferences(md5));
	}

	private TimetableRecyclerAdapter adapter(List<RecyclerRow> rows, View header) throws Exception {
		TimetableRecyclerAdapter adapter = new TimetableRecyclerAdapter(activity, rows,
				MobiTimeApplication.instance.loadRegions(), header, 1, callback);
		// Only removals are observed, each recorded as start+count.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			public void onItemRangeRemoved(int start, int count) { removals.add(start + "+" + count); }
		});
		return adapter;
	}

	private RecyclerView.ViewHolder bind(TimetableRecyclerAdapter adapter, int position) {
		// The view type comes from the position, so position 0 with a header yields the header's
		// type.
		RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
		adapter.onBindViewHolder(holder, position);
		return holder;
	}

	private static TextView text(RecyclerView.ViewHolder holder, int id) {
		return holder.itemView.findViewById(id);
	}

	private static int background(RecyclerView.ViewHolder holder) {
		return ((ColorDrawable) holder.itemView.findViewById(R.id.background).getBackground()).getColor();
	}

	private static boolean fallback(ImageView image) {
		// An image is on the fallback when its drawable was created from the fallback resource.
		return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.ic_fallback_image;
	}

	private void longPressRemove(RecyclerView.ViewHolder holder) {
		parent.addView(holder.itemView);
		// The long click opens a popup, and its listener is then invoked directly with the remove
		// item.
		holder.itemView.performLongClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_remove));
	}

	@Test
	public void withHeaderRowsAreBoundColouredAndTapped() throws Exception {
		View header = new TextView(activity);
		TimetableRecyclerAdapter adapter = adapter(new ArrayList<>(Arrays.asList(
				new RecyclerRow(TimetableRecyclerAdapter.TYPE_DIVIDER, "Senaste"),
				new RecyclerRow(TimetableRecyclerAdapter.TYPE_ITEM_TIMETABLE, changed),
				new RecyclerRow(TimetableRecyclerAdapter.TYPE_ITEM_TIMETABLE, current),
				new RecyclerRow(TimetableRecyclerAdapter.TYPE_ITEM_TIMETABLE, other))), header);

		// The four rows plus the header give five positions.
		assertEquals(5, adapter.getItemCount());
		// Position 0 returns the header view itself, so each row's position is its list index plus
		// one.
		assertSame(header, bind(adapter, 0).itemView);
		assertEquals("Senaste", text(bind(adapter, 1), R.id.textView1).getText().toString());

		// Icons load one after the other, so the other row's is done when the current row's has arrived.
		RecyclerView.ViewHolder otherRow = bind(adapter, 4), changedRow = bind(adapter, 2), currentRow = bind(adapter, 3);
		assertEquals("linje1.txt", text(changedRow, R.id.textView1).getText().toString());
		assertEquals("Norrby", text(changedRow, R.id.textView2).getText().toString());

		int colour1 = ContextCompat.getColor(activity, R.color.row_color_1), colour2 = ContextCompat.getColor(activity, R.color.row_color_2);
		// Colours alternate by position: positions 2 and 4 get colour 1 and position 3 gets colour
		// 2.
		assertEquals(colour1, background(changedRow));
		assertEquals(colour2, background(currentRow));
		assertEquals(colour1, background(otherRow));

		// Only the row whose saved checksum differs from the server's is drawn in the error colour.
		int error = ContextCompat.getColor(activity, R.color.error);
		assertEquals(error, text(changedRow, R.id.textView1).getCurrentTextColor());
		assertNotEquals(error, text(currentRow, R.id.textView1).getCurrentTextColor());
		// A holder that showed the changed one and is bound again to the current one loses the error colour.
		adapter.onBindViewHolder(changedRow, 3);
		assertEquals(text(currentRow, R.id.textView1).getCurrentTextColor(), text(changedRow, R.id.textView1).getCurrentTextColor());

		// The region's icon arrives from the server; a region without one keeps the fallback image.
		ImageView currentIcon = currentRow.itemView.findViewById(R.id.fallbackImageView1), otherIcon = otherRow.itemView.findViewById(R.id.fallbackImageView1);
		// The loop polls for up to 10 s, idling the main looper every 20 ms so the icon's delivery
		// to the view can run.
		for (long end = System.currentTimeMillis() + 10000; fallback(currentIcon) && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fallback(currentIcon));
		assertTrue(fallback(otherIcon));

		// Tapping a timetable row forwards that row to onActionUseTimetable.
		currentRow.itemView.performClick();
		assertEquals(Arrays.asList("use linje1.txt"), actions);
	}

	@Test
	public void longPressRemovesTheRowAndTheDividerWithTheLastOne() throws Exception {
		List<RecyclerRow> rows = new ArrayList<>(Arrays.asList(
				new RecyclerRow(TimetableRecyclerAdapter.TYPE_DIVIDER, "Senaste"),
				new RecyclerRow(TimetableRecyclerAdapter.TYPE_ITEM_TIMETABLE, current),
				new RecyclerRow(TimetableRecyclerAdapter.TYPE_ITEM_TIMETABLE, other)));

		TimetableRecyclerAdapter withHeader = adapter(rows, new TextView(activity));
		// With the header, position 3 is other's row, so removing it is reported as 3+1 and four
		// positions become three.
		longPressRemove(bind(withHeader, 3));
		assertEquals(Arrays.asList("remove linje9.txt"), actions);
		assertEquals(Arrays.asList("3+1"), removals);
		assertEquals(3, withHeader.getItemCount());

		// Without a header, removing the last timetable takes its divider along.
		TimetableRecyclerAdapter plain = adapter(rows, null);
		longPressRemove(bind(plain, 1));
		assertEquals(Arrays.asList("remove linje9.txt", "remove linje1.txt"), actions);
		// Removing current, the last timetable, also removes its divider, reported as a single
		// range 0+2.
		assertEquals(Arrays.asList("3+1", "0+2"), removals);
		assertEquals(0, plain.getItemCount());
		// The adapter removes the rows from the caller's own list.
		assertTrue(rows.isEmpty());
	}
}

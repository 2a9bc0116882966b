/*
 * Checks three list adapters by binding their rows inside a plain Robolectric activity and
 * clicking the views that getView returns. The callbacks log to calls, so the tests compare what
 * was reported and in which order. Several rows are bound into a reused view, to show that binding
 * replaces what that view held before. Field initialisers give each test its own activity, parent
 * and call log.
 */
package se.obvonia.customui.listAdapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyLineType;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listrows.RowType;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Passed as the parent to getView, so rows inflate with layout parameters.
	 */
	private final FrameLayout parent = new FrameLayout(activity);
	private final List<String> calls = new ArrayList<>();

	@Test
	public void layerPointRowAndZoomButtonReportTheirPoint() {
		LayerPoint[] points = { new LayerPoint("101", "Centrum", 1, 59330000, 18060000), new LayerPoint("102", "Hamnen", 1, 59320000, 18070000) };
		LayerPointAdapterOrdinary adapter = new LayerPointAdapterOrdinary(activity, points, new LayerPointAdapterOrdinary.OnItemClick() {
			public void onItemClick(LayerPoint p) { calls.add("row " + p.name); }
			public void onZoomToSA(LayerPoint p) { calls.add("zoom " + p.name); }
		});
		View first = adapter.getView(0, null, parent);
		// A reused row reports the point it shows now.
		View second = adapter.getView(1, first, parent);
		assertEquals("Hamnen", ((TextView) second.findViewById(R.id.textView1)).getText().toString());
		second.performClick();
		second.findViewById(R.id.imageView1).performClick();
		assertEquals(Arrays.asList("row Hamnen", "zoom Hamnen"), calls);
	}

	/**
	 * Only row 1 has a sub-text. The adapter takes its start position from its constructor, and
	 * the wizard test starts at position 0, where it shows English unmarked despite its true flag.
	 */
	private static TextCheckboxData[] choices() {
		TextCheckboxData[] data = {
				new TextCheckboxData(RowType.ROW_CHECKBOX, "Svenska", false),
				new TextCheckboxData(RowType.ROW_CHECKBOX, "English", true),
				new TextCheckboxData(RowType.ROW_CHECKBOX, "Deutsch", false) };
		data[1].mSubText = "Standard";
		return data;
	}

	private final SingleChoiseAdapterOrdinary.IRowSelected selected = new SingleChoiseAdapterOrdinary.IRowSelected() {
		public void onRowSelected(TextCheckboxData data, int position) { calls.add(position + " " + data.mText); }
	};

	/**
	 * Binds a fresh view for each of the three rows and reads its radio button.
	 */
	private boolean[] radios(SingleChoiseAdapterOrdinary adapter) {
		boolean[] checked = new boolean[3];
		for (int i = 0; i < 3; i++)
			checked[i] = ((RadioButton) adapter.getView(i, null, parent).findViewById(R.id.checkbox)).isChecked();
		return checked;
	}

	@Test
	public void singleChoiceRowMarksAndMovesTheSelection() {
		// Position 1 is marked because of the constructor argument.
		SingleChoiseAdapterOrdinary adapter = new SingleChoiseAdapterOrdinary(activity, choices(), selected, 1);
		assertArrayEquals(new boolean[] { false, true, false }, radios(adapter));
		View row1 = adapter.getView(1, null, parent), row0 = adapter.getView(0, row1, parent);
		// Row 0, bound into row 1's view, hides the sub-text that row 1 made visible.
		assertEquals(View.GONE, row0.findViewById(R.id.textView2).getVisibility());
		assertEquals("Standard", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.textView2)).getText().toString());

		// A tap on row 2 moves the mark there and reports its position and text.
		adapter.getView(2, null, parent).performClick();
		assertArrayEquals(new boolean[] { false, false, true }, radios(adapter));
		assertEquals(Arrays.asList("2 Deutsch"), calls);

		// Without a callback a tap changes nothing.
		SingleChoiseAdapterOrdinary silent = new SingleChoiseAdapterOrdinary(activity, choices(), null, 1);
		silent.getView(2, null, parent).performClick();
		assertArrayEquals(new boolean[] { false, true, false }, radios(silent));
	}

	@Test
	public void singleChoiceWizardCardShowsTheMarkImage() {
		// The wizard-card layout marks rows with an image instead of a radio button; start
		// position 0 leaves row 1 unchecked.
		SingleChoiseAdapterOrdinary adapter = new SingleChoiseAdapterOrdinary(activity, choices(), selected, 0, R.layout.multi_selection_row_wizard_card);
		View row = adapter.getView(1, null, parent);
		ImageView image = row.findViewById(R.id.imageView);
		assertEquals("English", ((TextView) row.findViewById(R.id.textView)).getText().toString());
		assertEquals(R.drawable.ic_unchecked, shadowOf(image.getDrawable()).getCreatedFromResId());
		row.performClick();
		// Binding the tapped view again shows the checked image.
		adapter.getView(1, row, parent);
		assertEquals(R.drawable.ic_checked, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(Arrays.asList("1 English"), calls);
	}

	@Test
	public void transportSelectionAsksForTheFlippedStateAndCountsEnabledLines() {
		JourneyLineType[] types = { new JourneyLineType("Buss", true, 0x1), new JourneyLineType("Tag", false, 0x2), new JourneyLineType("Sparvagn", true, 0x4) };
		TransportSelectionAdapterOrdinary adapter = new TransportSelectionAdapterOrdinary(activity, types, new TransportSelectionAdapterOrdinary.onItemClicked() {
			public void onClick(JourneyLineType data, int position, boolean enabled) { calls.add(data.name + " " + position + " " + enabled); }
		});
		// Tag is disabled, so its box is clear.
		View row = adapter.getView(1, null, parent);
		assertFalse(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
		row.performClick();
		adapter.getView(0, null, parent).performClick();
		// Each tap reports the opposite of the row's current enabled state.
		assertEquals(Arrays.asList("Tag 1 true", "Buss 0 false"), calls);
		// The adapter leaves the flags to its caller.
		assertEquals(0x5, adapter.getSelectedLines());
		assertEquals(2, adapter.getEnabledCount());

		// The adapter reads from the array it was given, so enabling Tag there raises the mask to
		// 0x7 and the count to 3.
		types[1].enabled = true;
		assertEquals(0x7, adapter.getSelectedLines());
		assertEquals(3, adapter.getEnabledCount());
	}
}

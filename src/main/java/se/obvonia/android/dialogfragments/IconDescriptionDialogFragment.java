/*
 * Builds a dialog that explains a list's symbols, one row per entry, with a title and one closing
 * button. The constructor stores everything in the argument Bundle so the framework can rebuild
 * the dialog. onCreateDialog reads the rows back, inflates one row layout for each into a vertical
 * LinearLayout, and wraps it in a ScrollView so long lists scroll.
 */
package se.obvonia.android.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import se.obvonia.android.mobitime.R;

/**
 * Explains the symbols of a list: each row is a String[], either {symbol, description} or one
 * plain line. The rows are those of the list's view type, which the caller has chosen.
 */
public class IconDescriptionDialogFragment extends DialogFragment {
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_ROWS = "key_rows";
    private static final String KEY_BUTTON = "key_button";

    /** For the framework, which recreates the dialog from its arguments. */
    public IconDescriptionDialogFragment() {
    }

    public IconDescriptionDialogFragment(String title, byte viewType, ArrayList<Object> rows, String button) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        // Stored as Serializable, so each element must be a String[]; onCreateDialog casts every
        // element to one.
        args.putSerializable(KEY_ROWS, rows);
        args.putString(KEY_BUTTON, button);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        LinearLayout rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        for (Object row : (ArrayList<?>) args.getSerializable(KEY_ROWS)) {
            String[] texts = (String[]) row;
            // Inflated with attachToRoot false so the layout params come from rows, and the view
            // is added explicitly below.
            View view = inflater.inflate(R.layout.row_icon_description, rows, false);
            TextView symbol = view.findViewById(R.id.textView1);
            // A row with two texts shows texts[0] as the symbol; a one-text row hides the symbol
            // view. The last element is the shown text in both cases, e.g. {"X", "Cancelled"} puts
            // "Cancelled" in textView2.
            if (texts.length > 1) symbol.setText(texts[0]);
            else symbol.setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.textView2)).setText(texts[texts.length - 1]);
            rows.addView(view);
        }
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(rows);
        // A null click listener still closes the dialog, because AlertDialog dismisses itself on a
        // button click.
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(KEY_TITLE))
                .setView(scrollView)
                .setPositiveButton(args.getString(KEY_BUTTON), null)
                .create();
    }
}

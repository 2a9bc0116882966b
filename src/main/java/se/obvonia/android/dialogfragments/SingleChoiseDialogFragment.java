/*
 * Shows a titled single-choice list and hands the picked position back to the host activity. The
 * constructor flattens the TextCheckboxData rows into their texts and the index of the selected
 * one, which survive in the arguments. onCreateDialog rebuilds checkbox rows from those and gives
 * them to SingleChoiseAdapterOrdinary with this fragment as its listener. When a row is picked,
 * onRowSelected forwards the result and closes the dialog.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.obvonia.customui.listAdapters.SingleChoiseAdapterOrdinary;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listrows.RowType;

/**
 * Lets the user pick one of the rows' texts (SingleChoiseAdapterOrdinary), the selected row marked.
 * A pick reports RESULT_OK with its position in "key_result_position" to the activity's IOnResult,
 * under the request code.
 */
public class SingleChoiseDialogFragment extends DialogFragment implements SingleChoiseAdapterOrdinary.IRowSelected {
    public static final String KEY_RESULT_POSITION = "key_result_position";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_TEXTS = "key_texts";
    private static final String KEY_SELECTED = "key_selected";
    private static final String KEY_REQUEST_CODE = "key_request_code";

    /**
     * The host activity must implement this, because onRowSelected casts requireActivity() to it.
     */
    public interface IOnResult {
        void onResult(int id, int result, Intent intent);
    }

    /** For the framework, which recreates the dialog from its arguments. */
    public SingleChoiseDialogFragment() {
    }

    public SingleChoiseDialogFragment(String title, TextCheckboxData[] rows, int requestCode) {
        String[] texts = new String[rows.length];
        // Stays -1 when no row is selected, so no row is marked. If several rows are selected, the
        // last one wins, e.g. rows 0 and 2 selected give 2.
        int selected = -1;
        for (int i = 0; i < rows.length; i++) {
            texts[i] = rows[i].mText;
            if (rows[i].mSelected) selected = i;
        }
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putStringArray(KEY_TEXTS, texts);
        args.putInt(KEY_SELECTED, selected);
        args.putInt(KEY_REQUEST_CODE, requestCode);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String[] texts = args.getStringArray(KEY_TEXTS);
        int selected = args.getInt(KEY_SELECTED);
        // Rows are rebuilt from the texts, marking only the one at the stored index.
        TextCheckboxData[] rows = new TextCheckboxData[texts.length];
        for (int i = 0; i < rows.length; i++)
            rows[i] = new TextCheckboxData(RowType.ROW_CHECKBOX, texts[i], i == selected);
        ListView list = new ListView(requireContext());
        list.setAdapter(new SingleChoiseAdapterOrdinary(requireContext(), rows, this, selected));
        return new AlertDialog.Builder(requireContext()).setTitle(args.getString(KEY_TITLE)).setView(list).create();
    }

    @Override
    public void onRowSelected(TextCheckboxData data, int position) {
        ((IOnResult) requireActivity()).onResult(requireArguments().getInt(KEY_REQUEST_CODE), Activity.RESULT_OK,
                new Intent().putExtra(KEY_RESULT_POSITION, position));
        // Closing with state loss allowed does not throw if the activity's state is already saved
        // when the pick arrives.
        dismissAllowingStateLoss();
    }
}

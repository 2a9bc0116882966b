/*
 * Shows a flat list of RecyclerRow entries, made of title dividers and TimetableReference rows,
 * optionally preceded by a header view at adapter position 0. With a header, each adapter position
 * maps to rows index minus one; numExtras, onBindViewHolder and getItemViewType all apply that
 * offset. Timetable rows show the timetable name, region name and icon, and alternate background
 * colours by adapter position. For regions with flag bit value 4, the name turns the error colour
 * when the remote checksum differs from the stored one. A click forwards the reference to
 * IOnAction.onActionUseTimetable. A long click opens a popup whose remove item deletes the row
 * from the list, updates the view and calls onActionRemove.
 */
package se.obvonia.android.mobitime.timetable.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.util.XUtils;

/**
 * RecyclerView adapter listing timetables under divider rows, with an optional header view.
 */

public class TimetableRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Divider and timetable constants must match the type values stored in the rows; the header
     * type is produced only for position 0.
     */
    public static final int TYPE_HEADER = 0 ;
    public static final int TYPE_DIVIDER = 1 ;
    public static final int TYPE_ITEM_TIMETABLE = 2 ;

    /**
     * The caller's list is kept by reference, so removals here change that same list.
     */
    private final List<RecyclerRow> rows ;

    private final View headerView ;

    /**
     * Searched for each timetable row to get its region name and flags.
     */
    private List<Region> regions ;

    /**
     * Used only to choose the popup menu's theme.
     */
    private int regionID;

    private IOnAction onActionCallback ;

    /**
     * Alternating row colours, resolved once at construction.
     */
    private int colorA ;
    private int colorB ;

    public TimetableRecyclerAdapter(Context context, List<RecyclerRow> rows, List<Region> regions, View headerView, int regionID, IOnAction onAction){

        this.rows = rows ;
        this.regionID = regionID ;
        this.onActionCallback = onAction ;
        this.headerView = headerView ;
        this.regions = regions ;

        colorA = ContextCompat.getColor(context, R.color.row_color_1) ;
        colorB = ContextCompat.getColor(context, R.color.row_color_2) ;

    }

    /**
     *
     * Removes data from adapter. When no timetable row is left, the divider row before the removed row is also removed.
     *
     * @param deletingRow the row to remove
     */
    private void onRemoveRowData(RecyclerRow deletingRow){
        // A position of -1 means the row is no longer in the list, and nothing changes.
        int position = rows.indexOf(deletingRow) ;
        if(position != -1){
            rows.remove(position) ;
            boolean lastView = true ;
            // Find out if we just removed the last timetable row; if so the divider has to go as well.
            for(int i = rows.size() - 1; i >= 0; i--){
                RecyclerRow thisRow = rows.get(i) ;

                if(thisRow.type == TimetableRecyclerAdapter.TYPE_ITEM_TIMETABLE){
                    lastView = false ;
                    break;
                }
            }
            // Converts the row index to an adapter position, e.g. with a header, row index 3
            // becomes position 4.
            int adaptersPosition = position + numExtras() ;

            if(lastView){
                // Takes the row just before the removed one as its divider, e.g. rows [divider,
                // item] with a header: removing the item at index 1 removes index 0 and notifies
                // two items starting at adapter position 1.
                rows.remove(position - 1) ;
                notifyItemRangeRemoved(adaptersPosition - 1, 2);
            }
            else{
                notifyItemRemoved(adaptersPosition) ;
            }
        }

    }

    /**
     * Counts the adapter positions that are not rows; the header is the only such position.
     */
    private int numExtras(){
        int extras = 0 ;
        if(null != headerView){
            extras++ ;
        }
        return extras ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        if (viewType == TYPE_DIVIDER) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_header, viewGroup, false);
            return new ViewHolderDivider(v);
        }
        else if(viewType == TYPE_ITEM_TIMETABLE){
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recent_timetable_row, viewGroup, false);
            return new ViewHolder(v);
        }
        else if(viewType == TYPE_HEADER){
            // The same header view instance is wrapped each time this type is requested.
            return new ViewHolderHeader(headerView) ;
        }

        // Any view type other than the three constants fails immediately.
        throw new RuntimeException("There is no viewType mathing the type: " + viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position) ;
        // Applies the same header offset as numExtras.
        int rowIndex = (null != headerView) ? position - 1 : position ;

        if(viewType == TYPE_DIVIDER){
            RecyclerRow row = rows.get(rowIndex) ;
            ViewHolderDivider vDivider = (ViewHolderDivider)holder ;
            // A divider row's data must be a String title.
            vDivider.header.setText((String) row.data);
        }
        else if(viewType == TYPE_ITEM_TIMETABLE){

            final RecyclerRow row = rows.get(rowIndex) ;
            final ViewHolder viewHolder = (ViewHolder)holder ;
            final TimetableReference ref = (TimetableReference) row.data ;

            Region region = ActivityX.findRegion(regions, ref.region) ;

            viewHolder.textView1.setText(ref.name);
            viewHolder.textView2.setText(region.name);
            viewHolder.imageView.setResource(ref.region, Region.MAIN_ICON_NAME_NORMAL);

            // Uses adapter-position parity, so a header shifts the pattern, e.g. position 2 gets
            // colorA and position 3 gets colorB.
            if(position % 2 == 0){
                viewHolder.background.setBackgroundColor(colorA) ;
            }
            else{
                viewHolder.background.setBackgroundColor(colorB) ;
            }

            // Resets to the layout's original colours, because a recycled holder may still show
            // the error colour from an earlier bind.
            viewHolder.textView1.setTextColor(viewHolder.textColors);
            // The checksum comparison runs only when the region flags have bit value 4 set.
            boolean checkValidity = ((region.flags & 4) != 0) ;
            if(checkValidity){
                // Any exception during the check is swallowed, leaving the default text colour.
                try {
                    byte[] remoteHash = ref.getResourceIdentifier().getValidityChecksum(0L);
                    TimeTablePreferences prefs = ref.timeTablePreferences ;
                    if(null != remoteHash && null != prefs){
                        // A checksum differing from the stored one marks the name in the error
                        // colour.
                        if(!XUtils.equals(remoteHash, prefs.checksum)) {
                            viewHolder.textView1.setTextColor(ContextCompat.getColor(viewHolder.root.getContext(), R.color.error));
                        }
                    }
                }
                catch(Exception e){

                }

            }

            // Listeners are set again on every bind and capture this row's reference, so recycled
            // holders act on the row they currently show.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(null != onActionCallback){
                        onActionCallback.onActionUseTimetable(ref);
                    }
                }
            });

            viewHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The popup is themed from the regionID given at construction.
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(v.getContext(), ActivityX.getDialogThemeID(regionID));
                    PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, v);
                    CompatHelper.inflateMenu(popupMenu, R.menu.menu_remove);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only the remove item acts, and only when a callback is set; without
                            // one the row stays in the list.
                            if (null != onActionCallback && item.getItemId() == R.id.menu_remove) {
                                // Remove the row from the adapter.
                                onRemoveRowData(row);
                                // Called after the adapter has already dropped the row and
                                // notified the view.
                                onActionCallback.onActionRemove(ref);
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                    return false;
                }
            });
        }

    }

    @Override
    public int getItemViewType(int position) {
        if(null!= headerView){
            // Position 0 is the header, and every later position reads the row one index earlier.
            return isPositionHeader(position) ? TYPE_HEADER : rows.get(position - 1).type ;
        }
        else {
            return rows.get(position).type ;
        }
    }

    @Override
    public int getItemCount() {
        // A null row list counts as zero rows, leaving only the header if there is one.
        int size = (headerView != null) ? 1 : 0 ;
        int rowSize = (rows != null) ? rows.size() : 0 ;
        return size + rowSize;
    }

    private boolean isPositionHeader(int position){
        return position == 0;
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder{
        private final View view ;
        public ViewHolderHeader(View headerView){
            super(headerView);
            this.view = headerView ;
        }
    }

    private class ViewHolder extends  RecyclerView.ViewHolder{
        public final TextView textView1 ;
        public final TextView textView2 ;
        public final FallbackImageView imageView ;
        public final View background ;
        public final View root ;
        /**
         * Captured at creation from the layout's default colours and reused to reset the name
         * colour on each bind.
         */
        public final ColorStateList textColors ;

        public ViewHolder(View view){
            super(view) ;
            this.root = view ;
            textView1 = view.findViewById(R.id.textView1) ;
            textView2 = view.findViewById(R.id.textView2) ;
            imageView = view.findViewById(R.id.fallbackImageView1) ;
            background = view.findViewById(R.id.background);
            textColors = textView1.getTextColors() ;
        }

    }

    private class ViewHolderDivider extends  RecyclerView.ViewHolder{
        public final TextView header ;

        public ViewHolderDivider(View v){
            super(v);
            header = v.findViewById(R.id.textView1) ;
        }

    }

    /**
     * Lets the screen react to a timetable row being chosen or removed.
     */
    public interface IOnAction{
        public void onActionRemove(TimetableReference ref) ;
        public void onActionUseTimetable(TimetableReference ref) ;
    }
}

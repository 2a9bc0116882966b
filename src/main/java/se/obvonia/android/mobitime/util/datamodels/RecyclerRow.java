package se.obvonia.android.mobitime.util.datamodels;

/**
 * One row of a RecyclerView adapter: its view type and the data it shows.
 */
public class RecyclerRow {

    public final int type ;
    public final Object data ;

    public RecyclerRow(int type, Object data){
        this.type = type ;
        this.data = data ;
    }
}

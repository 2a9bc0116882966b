package se.obvonia.android.mobitime.baseFragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Base of the screens' fragments; they live in an ActivityX and share its region.
 */
public class XFragment extends Fragment {

    /**
     * What a host does for its fragments.
     */
    public interface IXFragmentCallbacks {
        enum EColoring {
            NORMAL
        }

        void onChangeTitle(String title);

        void onShowMessage(String message, boolean trySearch);

        void onInvalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onHandleFragmentAttatch(context);
    }

    /**
     * Called when the fragment is attached to its host.
     */
    protected void onHandleFragmentAttatch(Context context) {
    }

    public ActivityX getActivityX() {
        return (ActivityX) getActivity();
    }

    public Region getRegion() {
        ActivityX activity = getActivityX();
        return activity != null ? activity.getRegion() : null;
    }

    public boolean isAddedAndNotDestroyed() {
        return isAdded() && !getActivityX().isActivityDestoyedOrFinishing();
    }

    public void startLoadingAnimation() {
        ActivityX activity = getActivityX();
        if (activity != null) activity.startLoadingAnimation();
    }

    public void stopLoadingAnimation() {
        ActivityX activity = getActivityX();
        if (activity != null) activity.stopLoadingAnimation();
    }
}

package se.obvonia.android.mobitime.util;

import androidx.fragment.app.FragmentTransaction;

import se.obvonia.android.mobitime.R;

public class XAnimationUtils {
    /**
     * The entering fragment turns in from the left while the leaving one turns away.
     */
    public static void setFlipLeftAnimation(FragmentTransaction transaction) {
        transaction.setCustomAnimations(R.animator.flip_left_in, R.animator.flip_left_out);
    }
}

package se.obvonia.android.helpers;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class TransactionCommitHelper {
    /**
     * Commits, allowing state loss once the manager's state is saved (commit would throw then).
     */
    public static void commit(FragmentManager fragmentManager, FragmentTransaction transaction) {
        if (fragmentManager.isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}

package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.P4PFragmentBase;

public class P4PFragment extends P4PFragmentBase {




    /**
     * whether the fragment is currently in a state to handle interaction
     */
    public boolean isReadyForInteraction() {
        // True only while resumed and not being removed.
        return isResumed() && !isRemoving();
    }


    /**
     * shortcut to typed parent activity
     */
    public P4PActivity getP4PActivity() {
        // Throws ClassCastException if the host activity is not a P4PActivity.
        return (P4PActivity) getActivity();
    }

    /**
     * Failures such as a detached fragment or a null view are swallowed, leaving the keyboard as
     * it was.
     */
    public void hideKeyboard2(View view) {
        try {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }catch (Throwable t) {}
    }
}

/*
 * Lets a dialog close itself when chosen child views are tapped, all sharing one listener; an id
 * with no matching view is silently skipped because any failure is caught.
 */
package com.obnomex.p4p;

import android.view.View;

import com.obnomex.p4p.compat.P4PDialogFragmentBase;

/**
 * Any child bound with bindClickToChild routes its clicks to dismiss().
 */
public class P4PDialogFragment extends P4PDialogFragmentBase {


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void bindClickToChild(View view, int id){
        try {
            view.findViewById(id).setOnClickListener(clickListener);
        }catch (Throwable t) {}
    }
}

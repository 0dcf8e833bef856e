package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments (P4PDialogFragment, InAppMessageDialogFragment).
 */
public class P4PDialogFragmentBase extends DialogFragment {
}

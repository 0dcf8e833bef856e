package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments (P4PFragment).
 */
public class P4PFragmentBase extends Fragment {
}

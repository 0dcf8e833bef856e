package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities (P4PActivity).
 */
public class P4PActivityBase extends AppCompatActivity {
}

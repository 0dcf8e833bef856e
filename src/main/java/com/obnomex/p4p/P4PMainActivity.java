/*
 * Entry activity that initialises the app's components right after the base activity is created.
 */
package com.obnomex.p4p;

import android.os.Bundle;

public class P4PMainActivity extends P4PActivity  {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().initComponents();
    }
}

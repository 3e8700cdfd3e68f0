/*
 * Shows the activity_system layout on creation; the activity adds no behaviour of its own.
 */
package com.melbevel.msatoapp;

import android.app.Activity;
import android.os.Bundle;

import com.melbevel.init.R;

public class SystemActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);
    }
}

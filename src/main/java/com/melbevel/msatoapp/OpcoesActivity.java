/*
 * Hosts the options list fragment in linear_fragment_op and sends the user to HomeActivity.
 * onBackPressed starts HomeActivity and finishes this activity. homeClick starts HomeActivity
 * without finishing, which leaves this activity on the stack.
 */
package com.melbevel.msatoapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.melbevel.init.R;

public class OpcoesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_op);

        OpcoesListFragment opcoesFragment = OpcoesListFragment.newInstance(OpcoesActivity.this);
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.linear_fragment_op,opcoesFragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(i);
        this.finish();
    }
    public void homeClick(View v) {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }
}

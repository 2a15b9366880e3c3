/*
 * Inflates the intro layout and wires its done button to report success and close.
 */
package com.jalnetix.redbird.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalnetix.redbird.R;

/**
 * First-run introduction; its done button returns RESULT_OK.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.intro_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish so the caller's onActivityResult receives RESULT_OK; leaving
                // by Back gives the default canceled result instead.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}

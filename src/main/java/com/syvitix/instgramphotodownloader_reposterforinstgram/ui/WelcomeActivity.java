/*
 * Shows the how-to-use layout under a toolbar whose up arrow acts as Back, with a button that
 * closes the screen.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syvitix.instgramphotodownloader_reposterforinstgram.R;

/**
 * How to use: the steps to save a post, and a button that closes the screen.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Toolbar toolbar = findViewById(R.id.welcomeToolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the bar set on the line above, so these two calls cannot
        // swap order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing the up arrow through onBackPressed makes it behave exactly like the
                // system Back key.
                onBackPressed();
            }
        });

        findViewById(R.id.btnGotIt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this screen finishes, and the one that opened it shows again.
                finish();
            }
        });
    }
}

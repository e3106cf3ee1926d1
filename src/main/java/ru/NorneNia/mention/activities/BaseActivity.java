/*
 * Base activity whose onCreate only forwards to AppCompatActivity, adding no behavior of its own.
 */
package ru.NorneNia.mention.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}

/*
 * Parent of the toolbar screens; its onCreate only forwards to AppCompatActivity, with no extra
 * setup.
 */
package ru.NorneNia.mention.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ToolbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

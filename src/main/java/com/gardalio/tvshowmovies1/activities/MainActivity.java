/*
 * MainActivity shows the activity_main layout for the movies and series section, then lets
 * BottomNavInsetsHelper set up the system bars and fit the search area and bottom nav around the
 * screen insets.
 */
package com.gardalio.tvshowmovies1.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.utils.BottomNavInsetsHelper;

/** Movies and series section, opened from the stream selector. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Goes edge to edge and sets the system bars, then fits the search area and the floating
        // bottom nav to the insets.
        BottomNavInsetsHelper.setup(this);
    }
}

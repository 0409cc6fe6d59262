/*
 * Offers two cards, one opening the movies and series screen and one opening the live TV channel
 * list, and starts the catalog preload on creation. A navigationInProgress flag ignores repeated
 * taps until the activity resumes. Opening movies finishes this screen, while opening channels
 * keeps it on the back stack; returning from channels resumes it, and onResume clears the flag.
 */
package com.gardalio.tvshowmovies1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.livetv.TvRepository;
import com.gardalio.tvshowmovies1.utils.SystemBarUtils;

/** Lets the user choose between movies/series and TV channel browsing. */
public class StreamSelectorActivity extends AppCompatActivity {

    /**
     * Stops a double tap from starting two activities; it is reset in onResume.
     */
    private boolean navigationInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_selector);
        SystemBarUtils.applyDarkSystemBars(this,
                getResources().getColor(R.color.background_dark, getTheme()),
                getResources().getColor(R.color.background_dark, getTheme()));

        TvRepository.getInstance(this).preloadCatalog();

        View moviesCard = findViewById(R.id.cardMoviesSeries);
        View tvChannelsCard = findViewById(R.id.cardTvChannels);

        moviesCard.setOnClickListener(view -> openMoviesSection());
        tvChannelsCard.setOnClickListener(view -> openTvChannels());
    }

    private void openMoviesSection() {
        if (navigationInProgress) {
            return;
        }
        navigationInProgress = true;
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Unlike openTvChannels, this finishes the selector, so Back from MainActivity does not
        // return here.
        finish();
    }

    private void openTvChannels() {
        if (navigationInProgress) {
            return;
        }
        navigationInProgress = true;
        startActivity(new Intent(this, LiveTvChannelsActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the cards after the user comes back from the channel list.
        navigationInProgress = false;
    }
}

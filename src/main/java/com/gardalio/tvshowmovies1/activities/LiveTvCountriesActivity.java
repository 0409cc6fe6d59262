package com.gardalio.tvshowmovies1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.adapters.TvCountryAdapter;
import com.gardalio.tvshowmovies1.livetv.TvCountry;
import com.gardalio.tvshowmovies1.livetv.TvRepository;
import com.gardalio.tvshowmovies1.utils.SystemBarUtils;

import java.util.ArrayList;
import java.util.List;

public class LiveTvCountriesActivity extends AppCompatActivity {

    private static final String TAG = "LiveTV.Countries";

    private TvRepository repository;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private View statePanel;
    private TextView stateTitle;
    private TextView stateMessage;
    private MaterialButton retryButton;

    private TvCountryAdapter adapter;
    private final List<TvCountry> currentCountries = new ArrayList<>();
    private boolean openingCountry;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv_countries);
        SystemBarUtils.applyDarkSystemBars(this,
                getResources().getColor(R.color.background_dark, getTheme()),
                getResources().getColor(R.color.background_dark, getTheme()));

        repository = TvRepository.getInstance(this);
        recyclerView = findViewById(R.id.rvTvCountries);
        progressBar = findViewById(R.id.progressTvCountries);
        swipeRefresh = findViewById(R.id.swipeTvCountries);
        statePanel = findViewById(R.id.tvCountriesStatePanel);
        stateTitle = findViewById(R.id.txtTvCountriesStateTitle);
        stateMessage = findViewById(R.id.txtTvCountriesStateMessage);
        retryButton = findViewById(R.id.btnTvCountriesRetry);
        ImageButton backButton = findViewById(R.id.btnTvCountriesBack);

        adapter = new TvCountryAdapter(this, new TvCountryAdapter.OnCountryClickListener() {
            @Override
            public void onCountryClick(TvCountry country) {
                // Blocks double taps from opening two channel screens; the flag is cleared again
                // in onResume.
                if (openingCountry) return;
                openingCountry = true;
                Log.d(TAG, "country selected: code=" + country.getCode()
                        + " name=" + country.getName()
                        + " channels=" + country.getChannelCount());
                Intent intent = new Intent(LiveTvCountriesActivity.this, LiveTvChannelsActivity.class);
                intent.putExtra(LiveTvChannelsActivity.EXTRA_COUNTRY, country);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent_red, getTheme()));
        swipeRefresh.setProgressBackgroundColorSchemeColor(
                getResources().getColor(R.color.surface_dark, getTheme()));
        swipeRefresh.setOnRefreshListener(() -> loadCountries(true));
        retryButton.setOnClickListener(view -> loadCountries(true));
        backButton.setOnClickListener(view -> finish());

        loadCountries(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back on this screen, another country may be opened.
        openingCountry = false;
    }

    private void loadCountries(boolean forceRefresh) {
        // The full-screen spinner shows only when no list is displayed; with data already shown,
        // only a forced refresh shows the pull indicator.
        if (currentCountries.isEmpty()) {
            showLoading(true);
        } else if (forceRefresh) {
            swipeRefresh.setRefreshing(true);
        }

        repository.getCountries(forceRefresh, new TvRepository.DataCallback<List<TvCountry>>() {
            @Override
            public void onData(List<TvCountry> data, boolean fromCache) {
                // Callbacks may arrive after the screen has finished, so UI updates are skipped
                // then.
                if (!isAlive()) return;
                // This copy decides later whether to show the spinner or the pull indicator, and
                // the error panel or a toast.
                currentCountries.clear();
                currentCountries.addAll(data);
                adapter.setCountries(data);
                Log.d(TAG, "countries loaded: count=" + data.size() + " fromCache=" + fromCache);
                showLoading(false);
                // An empty result is a valid answer, so the state panel appears without a retry
                // button.
                if (data.isEmpty()) {
                    showState("No TV countries yet", "No countries with available streams were found.", false);
                } else {
                    hideState();
                }
            }

            @Override
            public void onError(String message) {
                if (!isAlive()) return;
                showLoading(false);
                // With a list already shown, an error keeps it and shows only a toast.
                if (currentCountries.isEmpty()) {
                    showState("Could not load TV", message, true);
                } else {
                    Toast.makeText(LiveTvCountriesActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onComplete() {
                if (!isAlive()) return;
                // Both indicators are cleared here whichever path ran, so neither keeps spinning
                // after data or an error.
                showLoading(false);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void showLoading(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showState(String title, String message, boolean showRetry) {
        stateTitle.setText(title);
        stateMessage.setText(message);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        statePanel.setVisibility(View.VISIBLE);
    }

    private void hideState() {
        statePanel.setVisibility(View.GONE);
    }

    private boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }
}

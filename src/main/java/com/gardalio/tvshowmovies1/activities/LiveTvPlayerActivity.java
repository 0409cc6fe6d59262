/*
 * onCreate reads a TvChannel from the intent and wires up the player and buttons, then calls
 * playFrom(0). playFrom asks TvStreamHealthStore for a usable index and either calls playStream or
 * shows the error panel. When a stream is prepared it is marked available and started; when it
 * errors it is marked unavailable and playFrom continues from the next index. currentIndex is the
 * state shared by all of these callbacks. showError resets it to -1 so that late player callbacks
 * do nothing.
 */
package com.gardalio.tvshowmovies1.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.livetv.TvChannel;
import com.gardalio.tvshowmovies1.livetv.TvStream;
import com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore;
import com.gardalio.tvshowmovies1.utils.SystemBarUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays one live TV channel. It starts with the best stream the health store allows and moves on
 * to the next usable one whenever a stream fails.
 */
public class LiveTvPlayerActivity extends AppCompatActivity {

    private static final String TAG = "LiveTV.Player";
    /**
     * Intent key under which the channel arrives as a Serializable TvChannel.
     */
    private static final String EXTRA_CHANNEL = "extra_channel";

    private VideoView playerView;
    private ProgressBar progressBar;
    private TextView statusView;
    private View errorPanel;
    private TextView errorMessageView;

    private TvChannel channel;
    private List<TvStream> streams = Collections.emptyList();
    /**
     * Index in streams of the stream now loading or playing, or -1 when none is.
     */
    private int currentIndex = -1;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv_player);
        SystemBarUtils.applyDarkSystemBars(this,
                getResources().getColor(R.color.black, getTheme()),
                getResources().getColor(R.color.black, getTheme()));

        playerView = findViewById(R.id.livePlayerView);
        progressBar = findViewById(R.id.progressLivePlayer);
        TextView titleView = findViewById(R.id.txtLivePlayerTitle);
        statusView = findViewById(R.id.txtLivePlayerStatus);
        errorPanel = findViewById(R.id.livePlayerErrorPanel);
        errorMessageView = findViewById(R.id.txtLivePlayerErrorMessage);
        Button retryButton = findViewById(R.id.btnLivePlayerRetry);
        Button closeButton = findViewById(R.id.btnLivePlayerClose);

        // A missing or wrong-typed extra leaves channel null and streams empty, so playFrom(0)
        // shows the no-sources message.
        Serializable extra = getIntent().getSerializableExtra(EXTRA_CHANNEL);
        if (extra instanceof TvChannel) {
            channel = (TvChannel) extra;
            streams = channel.getStreams();
        }
        titleView.setText(channel != null ? channel.getName() : "Live TV");

        playerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepare that arrives after showError has reset the index is ignored.
                if (currentIndex < 0) return;
                TvStreamHealthStore.markAvailable(streams.get(currentIndex));
                Log.d(TAG, "stream prepared: index=" + currentIndex);
                progressBar.setVisibility(View.GONE);
                playerView.start();
            }
        });

        playerView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "stream failed: index=" + currentIndex + " what=" + what + " extra=" + extra);
                // With index -1 no stream is marked and no next stream is tried.
                if (currentIndex >= 0) {
                    TvStreamHealthStore.markUnavailable(streams.get(currentIndex));
                    // Example: if source 2 of 5 (index 1) fails, it is marked unavailable and the
                    // search resumes at index 2.
                    playFrom(currentIndex + 1);
                }
                // Handled here, so VideoView does not show its own error dialog.
                return true;
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this channel's failure marks are cleared, so every source gets another try.
                TvStreamHealthStore.clearUnavailable(streams);
                playFrom(0);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        playFrom(0);
    }

    /**
     * A start of 0 lets the store prefer a stream that worked recently. With no usable stream
     * left, the error panel is shown instead.
     */
    private void playFrom(int startIndex) {
        int index = TvStreamHealthStore.findNextAvailableIndex(streams, startIndex);
        if (index < 0) {
            showError(streams.isEmpty()
                    ? "This channel has no sources to play."
                    : "None of this channel's sources could be played right now.");
            return;
        }
        playStream(index);
    }

    /**
     * setVideoURI starts preparing in the background; the prepared and error listeners set in
     * onCreate take over from there.
     */
    private void playStream(int index) {
        currentIndex = index;
        TvStream stream = streams.get(index);
        errorPanel.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Shown one-based, e.g. index 1 of 5 reads "Source 2 of 5".
        statusView.setText("Source " + (index + 1) + " of " + streams.size());

        // Some sources refuse requests that lack the referrer or user agent they expect.
        Map<String, String> headers = new HashMap<>();
        if (!isBlank(stream.getReferrer())) {
            headers.put("Referer", stream.getReferrer());
        }
        if (!isBlank(stream.getUserAgent())) {
            headers.put("User-Agent", stream.getUserAgent());
        }
        Log.d(TAG, "playing stream: index=" + index + " of " + streams.size());
        playerView.setVideoURI(Uri.parse(stream.getUrl()), headers);
    }

    private void showError(String message) {
        currentIndex = -1;
        // Stops any stream that is still loading, so it cannot start behind the error panel.
        playerView.stopPlayback();
        progressBar.setVisibility(View.GONE);
        errorMessageView.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        playerView.stopPlayback();
        super.onDestroy();
    }

    /**
     * A value of only whitespace counts as blank, so no header is sent for it.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

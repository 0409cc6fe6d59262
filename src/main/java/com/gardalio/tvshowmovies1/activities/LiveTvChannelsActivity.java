/*
 * Shows a browsable list of live TV channels loaded from a shared repository, and narrows it in
 * two stages. The first stage keeps channels for the selected country, or interleaves all
 * countries, dropping those without a usable stream and sorting by stream health. The second stage
 * applies the category chip and debounced search text. Both stages run on one background executor
 * and post results to the main thread, where request tokens and checks against the current
 * selections drop stale results. Country and category chips are rebuilt from loaded data, and
 * tapping one reruns the matching stage.
 */
package com.gardalio.tvshowmovies1.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.adapters.TvChannelAdapter;
import com.gardalio.tvshowmovies1.livetv.TvChannel;
import com.gardalio.tvshowmovies1.livetv.TvCountry;
import com.gardalio.tvshowmovies1.livetv.TvRepository;
import com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore;
import com.gardalio.tvshowmovies1.utils.SourceSwitchNavigator;
import com.gardalio.tvshowmovies1.utils.SystemBarUtils;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live TV channel browser with country flags, category chips and search.
 */
public class LiveTvChannelsActivity extends AppCompatActivity {

    /**
     * Key for a Serializable TvCountry whose code preselects a country the first time catalog data
     * is reconciled.
     */
    public static final String EXTRA_COUNTRY = "extra_country";

    private static final String TAG = "LiveTV.Channels";
    private static final String FILTER_ALL = "All";
    private static final String FILTER_AVAILABLE = "Available";
    /**
     * Marker for "no country filter": selectedCountryCode holds it when the All tile is chosen,
     * and the All tile's tag carries it.
     */
    private static final String COUNTRY_ALL = "";
    /**
     * Icon text placed before the "All" label on the first country tile.
     */
    private static final String ALL_COUNTRIES_ICON = "\uD83C\uDF10";
    /**
     * Each text change reschedules the filter, so filtering runs only once typing pauses for this
     * long.
     */
    private static final long SEARCH_DEBOUNCE_MS = 160L;

    /**
     * Categories found in the scoped channels appear right after All and Available, in this order;
     * any others follow alphabetically.
     */
    private static final List<String> CATEGORY_ORDER = Arrays.asList(
            "News", "Sports", "Entertainment", "Movies",
            "Music", "Kids", "General", "Lifestyle", "Documentary");

    /**
     * Background results are posted here so list, chip and view updates happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs scope rebuilds and filter passes in the order they are submitted.
     */
    private final ExecutorService filterExecutor = Executors.newSingleThreadExecutor();

    private TvRepository repository;
    private TvChannelAdapter adapter;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout countryFlagContainer;
    private EditText searchInput;
    private LinearLayout categoryContainer;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private View statePanel;
    private TextView stateTitle;
    private TextView stateMessage;
    private MaterialButton retryButton;

    /**
     * Incremented per loadCatalog call; repository callbacks carrying an older value are ignored.
     */
    private int catalogRequestToken;
    /**
     * Incremented per scope rebuild so only the newest rebuild result is applied.
     */
    private int scopedRequestToken;
    /**
     * Incremented per filter pass and also by each scope rebuild, so a filter result computed from
     * an older scope is discarded.
     */
    private int filterRequestToken;
    /**
     * Blocks repeated taps from starting several player screens; onResume clears it.
     */
    private boolean openingPlayer;
    /**
     * Debounced filter task waiting on mainHandler, or null when none is pending.
     */
    private Runnable pendingFilterRunnable;

    /**
     * Full channel list from the last accepted catalog delivery.
     */
    private final List<TvChannel> catalogChannels = new ArrayList<>();
    /**
     * Channels for the selected country that have a usable stream candidate, in sorted or
     * interleaved order; input to category chips and filtering.
     */
    private final List<TvChannel> scopedChannels = new ArrayList<>();
    private final List<TextView> categoryChips = new ArrayList<>();
    private final List<TvCountry> countries = new ArrayList<>();
    private final List<TextView> countryChips = new ArrayList<>();
    /**
     * Search text per channel, keyed as channelSearchKey builds it; the query is matched as a
     * substring of these values.
     */
    private final Map<String, String> searchTextByChannelKey = new HashMap<>();

    /**
     * Null while All countries is selected.
     */
    private TvCountry selectedCountry;
    private String selectedCountryCode = COUNTRY_ALL;
    private String selectedCategory = FILTER_ALL;
    private String initialCountryCodeFromExtra = "";
    /**
     * Set after the intent's country has been considered once, so later reloads don't reapply it.
     */
    private boolean appliedInitialCountryExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv_channels);
        SystemBarUtils.applyDarkSystemBars(this, getResources().getColor(R.color.background_dark, getTheme()), getResources().getColor(R.color.background_dark, getTheme()));

        // Read before the first load so reconcileSelectedCountry can apply it when data arrives.
        repository = TvRepository.getInstance(this);
        initialCountryCodeFromExtra = readInitialCountryCodeFromIntent();

        titleView = findViewById(R.id.txtTvChannelsTitle);
        subtitleView = findViewById(R.id.txtTvChannelsSubtitle);
        countryFlagContainer = findViewById(R.id.tvCountryFlagContainer);
        searchInput = findViewById(R.id.etTvChannelSearch);
        categoryContainer = findViewById(R.id.tvChannelCategoryContainer);

        RecyclerView rvChannels = findViewById(R.id.rvTvChannels);
        progressBar = findViewById(R.id.progressTvChannels);
        swipeRefresh = findViewById(R.id.swipeTvChannels);
        statePanel = findViewById(R.id.tvChannelsStatePanel);
        stateTitle = findViewById(R.id.txtTvChannelsStateTitle);
        stateMessage = findViewById(R.id.txtTvChannelsStateMessage);
        retryButton = findViewById(R.id.btnTvChannelsRetry);
        ImageButton btnBack = findViewById(R.id.btnTvChannelsBack);
        ImageButton btnSwitchSource = findViewById(R.id.btnTvChannelsSwitchSource);

        titleView.setText("TV Channels");
        subtitleView.setText("Loading channels...");
        searchInput.setHint("Search any channel...");

        adapter = new TvChannelAdapter(this, new TvChannelAdapter.OnChannelClickListener() {
            @Override
            public void onChannelClick(TvChannel channel) {
                // The flag is set before startActivity, so a second tap before the player opens
                // does nothing.
                if (openingPlayer) return;
                openingPlayer = true;
                Log.d(TAG, "channel selected: country=" + channel.getCountryCode()
                        + " channel=" + channel.getId()
                        + " name=" + channel.getName()
                        + " state=" + TvStreamHealthStore.getChannelState(channel.getStreams())
                        + " usableStreams=" + TvStreamHealthStore.countUsableStreams(channel.getStreams())
                        + " totalStreams=" + channel.getStreams().size());

                Intent intent = new Intent(LiveTvChannelsActivity.this, LiveTvPlayerActivity.class);
                intent.putExtra("extra_channel", channel);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        rvChannels.setLayoutManager(new LinearLayoutManager(this));
        rvChannels.setHasFixedSize(true);
        rvChannels.setAdapter(adapter);

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent_red, getTheme()));
        swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.surface_dark, getTheme()));
        // Pull-to-refresh and the retry button both force a full repository refresh.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCatalog(true);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCatalog(true);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSwitchSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SourceSwitchNavigator.openStreamSelector(LiveTvChannelsActivity.this);
            }
        });

        // Only onTextChanged acts; every edit goes through the debounce rather than filtering on
        // each keystroke.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scheduleApplyFilters();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // First load does not force a full refresh, so the repository may answer from cache.
        loadCatalog(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openingPlayer = false;
        // Before the first catalog arrives there is nothing to rescope; onData will build the
        // scope.
        if (catalogChannels.isEmpty()) return;
        // Rebuilding re-reads TvStreamHealthStore, so scoping and ordering use its current answers
        // after returning from the player.
        rebuildScopedChannels();
    }

    @Override
    protected void onDestroy() {
        // Cancels a queued debounced filter; shutdownNow stops queued executor work, and isAlive
        // guards anything already posted.
        if (pendingFilterRunnable != null) {
            mainHandler.removeCallbacks(pendingFilterRunnable);
        }
        filterExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Loads countries, channels and the search index, then rebuilds the scope; forceFullRefresh is
     * passed through to the repository.
     */
    private void loadCatalog(boolean forceFullRefresh) {
        // Captured per call so callbacks from an earlier, superseded load are ignored.
        final int requestToken = ++catalogRequestToken;
        // With no data yet the full progress bar shows; with data on screen only a forced refresh
        // shows the swipe spinner.
        if (catalogChannels.isEmpty()) {
            showLoading(true);
        } else if (forceFullRefresh) {
            swipeRefresh.setRefreshing(true);
        }

        repository.getCatalogData(forceFullRefresh, new TvRepository.DataCallback<TvRepository.CatalogData>() {
            @Override
            public void onData(TvRepository.CatalogData data, boolean fromCache) {
                // Each accepted delivery replaces countries, channels and the search index as a
                // whole.
                if (!isAlive() || requestToken != catalogRequestToken) return;
                countries.clear();
                countries.addAll(data.getCountries());
                catalogChannels.clear();
                catalogChannels.addAll(data.getChannels());
                searchTextByChannelKey.clear();
                searchTextByChannelKey.putAll(data.getSearchTextByChannelKey());
                // Reconciled before the chips are built so the right country tile is highlighted.
                reconcileSelectedCountry();
                buildCountryChips();
                Log.d(TAG, "catalog loaded on channels screen: countries=" + countries.size()
                        + " channels=" + catalogChannels.size()
                        + " filter=" + selectedCountryLogLabel()
                        + " fromCache=" + fromCache);

                // An empty catalog is handled inline: the list and scope are cleared and a panel
                // with retry is shown, skipping the background rebuild.
                if (catalogChannels.isEmpty()) {
                    scopedChannels.clear();
                    searchTextByChannelKey.clear();
                    adapter.setChannels(Collections.<TvChannel>emptyList());
                    buildCategoryChips();
                    showState("No TV channels yet", "No countries with available streams were found.", true);
                    showLoading(false);
                    return;
                }

                // The scope is rebuilt in the background; the progress bar hides now and the list
                // fills once the rebuild posts.
                rebuildScopedChannels();
                showLoading(false);
            }

            @Override
            public void onError(String message) {
                if (!isAlive() || requestToken != catalogRequestToken) return;
                showLoading(false);
                swipeRefresh.setRefreshing(false);
                // With channels already shown, an error only raises a toast instead of replacing
                // the list with the error panel.
                if (catalogChannels.isEmpty()) {
                    showState("Could not load TV", message, true);
                } else {
                    Toast.makeText(LiveTvChannelsActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onComplete() {
                if (!isAlive() || requestToken != catalogRequestToken) return;
                showLoading(false);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Accepts any casing; a blank or unknown code falls back to All, e.g. "gb" normalizes to "UK"
     * and becomes All if no loaded country has code "UK".
     */
    private void selectCountryFilter(String countryCode) {
        String newCode = normalizeLocaleCountry(countryCode);
        if (newCode.isEmpty()) newCode = COUNTRY_ALL;
        if (!newCode.isEmpty() && findCountry(newCode) == null) newCode = COUNTRY_ALL;
        // Tapping the already selected tile only refreshes highlights and header without
        // rebuilding.
        boolean changed = !selectedCountryCode.equalsIgnoreCase(newCode);
        selectedCountryCode = newCode;
        selectedCountry = findCountry(selectedCountryCode);
        updateCountryChips();
        // Shows the current scoped count at once; the count is refreshed when the rebuild posts.
        updateHeaderText(scopedChannels.size());
        Log.d(TAG, "country filter selected: filter=" + selectedCountryLogLabel()
                + " changed=" + changed
                + " catalogChannels=" + catalogChannels.size());
        if (changed) {
            rebuildScopedChannels();
        }
    }

    private void rebuildScopedChannels() {
        // The rebuild ends with applyFilters, so a pending debounced run would be redundant.
        if (pendingFilterRunnable != null) {
            mainHandler.removeCallbacks(pendingFilterRunnable);
            pendingFilterRunnable = null;
        }
        final int scopeToken = ++scopedRequestToken;
        // Invalidates any filter result in flight that was computed from the old scope.
        filterRequestToken++;
        final String countryCode = selectedCountryCode;
        // The worker gets a copy because catalogChannels is replaced on the main thread.
        final List<TvChannel> source = new ArrayList<>(catalogChannels);

        filterExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<TvChannel> scoped = buildScopedChannelList(source, countryCode);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped if a newer rebuild started or the country changed while this one
                        // ran.
                        if (!isAlive()
                                || scopeToken != scopedRequestToken
                                || !countryCode.equals(selectedCountryCode)) {
                            return;
                        }
                        scopedChannels.clear();
                        scopedChannels.addAll(scoped);
                        updateHeaderText(scopedChannels.size());
                        // Category chips come from the new scope, which may reset selectedCategory
                        // to All when its category is gone.
                        buildCategoryChips();
                        Log.d(TAG, "scoped channels ready: filter=" + selectedCountryLogLabel()
                                + " source=" + source.size()
                                + " scoped=" + scopedChannels.size()
                                + " categories=" + categoryChips.size());
                        applyFilters();
                    }
                });
            }
        });
    }

    /**
     * The All tile is always first; one tile per loaded country follows in the repository's order.
     */
    private void buildCountryChips() {
        countryFlagContainer.removeAllViews();
        countryChips.clear();

        // Dynamic "All" tile - selecting it returns to mixed global Live TV.
        TextView allChip = createCountryChip(COUNTRY_ALL, ALL_COUNTRIES_ICON + " All", "All countries", 14f, 78);
        countryChips.add(allChip);
        countryFlagContainer.addView(allChip);

        for (int i = 0; i < countries.size(); i++) {
            TvCountry country = countries.get(i);
            // Falls back to the country code when the country has no flag text.
            String label = country.getFlag().isEmpty() ? country.getCode() : country.getFlag();
            TextView chip = createCountryChip(country.getCode(), label, countryDescription(country), 24f, 46);
            countryChips.add(chip);
            countryFlagContainer.addView(chip);
        }
        updateCountryChips();
    }

    private TextView createCountryChip(String code, String label, String description, float textSizeSp, int widthDp) {
        TextView chip = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpToPx(widthDp), dpToPx(42));
        params.setMargins(0, 0, dpToPx(10), 0);
        chip.setLayoutParams(params);
        chip.setGravity(Gravity.CENTER);
        chip.setIncludeFontPadding(false);
        chip.setSingleLine(true);
        chip.setText(label);
        chip.setTextSize(textSizeSp);
        // The tag holds the country code; the click handler and updateCountryChips both read it.
        chip.setTag(code);
        chip.setContentDescription(description);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                selectCountryFilter(tag == null ? COUNTRY_ALL : tag.toString());
            }
        });
        return chip;
    }

    private void updateCountryChips() {
        for (int i = 0; i < countryChips.size(); i++) {
            TextView chip = countryChips.get(i);
            Object tag = chip.getTag();
            String code = tag == null ? "" : tag.toString();
            // The All tile's tag equals COUNTRY_ALL, so it is highlighted while no country is
            // selected.
            boolean selected = selectedCountryCode.equalsIgnoreCase(code);
            chip.setBackgroundResource(selected
                    ? R.drawable.tv_country_flag_selected
                    : R.drawable.tv_country_flag_unselected);
            chip.setAlpha(selected ? 1f : 0.72f);
        }
    }

    /**
     * Gathers categories from the scoped channels and orders them: All, Available, known
     * categories, then the rest alphabetically.
     */
    private void buildCategoryChips() {
        // Exact duplicate strings collapse, keeping first-seen order until sorting.
        Set<String> categories = new LinkedHashSet<>();
        for (int i = 0; i < scopedChannels.size(); i++) {
            categories.addAll(scopedChannels.get(i).getCategories());
        }

        List<String> ordered = new ArrayList<>();
        ordered.add(FILTER_ALL);
        ordered.add(FILTER_AVAILABLE);
        for (int i = 0; i < CATEGORY_ORDER.size(); i++) {
            String category = CATEGORY_ORDER.get(i);
            // For example, scoped categories "sports", "Cooking", "news" and "Auto" give All,
            // Available, News, Sports, Auto, Cooking, using CATEGORY_ORDER spelling for known
            // ones.
            if (containsIgnoreCase(categories, category)) {
                ordered.add(category);
                removeIgnoreCase(categories, category);
            }
        }
        List<String> remaining = new ArrayList<>(categories);
        Collections.sort(remaining, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return first.compareToIgnoreCase(second);
            }
        });
        ordered.addAll(remaining);
        // A selection missing from the new scope resets to All.
        if (!containsIgnoreCase(ordered, selectedCategory)) {
            selectedCategory = FILTER_ALL;
        }

        categoryContainer.removeAllViews();
        categoryChips.clear();
        for (int i = 0; i < ordered.size(); i++) {
            final String category = ordered.get(i);
            TextView chip = createCategoryChip(category);
            categoryChips.add(chip);
            categoryContainer.addView(chip);
        }
        updateCategoryChips();
    }

    private TextView createCategoryChip(String category) {
        TextView chip = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(32));
        params.setMargins(0, 0, dpToPx(12), 0);
        chip.setLayoutParams(params);
        chip.setGravity(Gravity.CENTER);
        chip.setIncludeFontPadding(false);
        // The All chip gets a smaller minimum width than the others.
        chip.setMinWidth(dpToPx(FILTER_ALL.equals(category) ? 56 : 78));
        chip.setPadding(dpToPx(14), 0, dpToPx(14), 0);
        chip.setSingleLine(true);
        chip.setText(category);
        chip.setTextSize(12.5f);
        chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chip taps filter immediately; only typing is debounced.
                selectedCategory = category;
                updateCategoryChips();
                applyFilters();
            }
        });
        return chip;
    }

    private void updateCategoryChips() {
        for (int i = 0; i < categoryChips.size(); i++) {
            TextView chip = categoryChips.get(i);
            // Selection is matched by chip text ignoring case, so chip labels must match
            // selectedCategory text.
            boolean selected = chip.getText().toString().equalsIgnoreCase(selectedCategory);
            chip.setBackgroundResource(selected
                    ? R.drawable.movie_category_chip_selected
                    : R.drawable.movie_category_chip_unselected);
            chip.setTextColor(getResources().getColor(
                    selected ? R.color.white : R.color.text_secondary, getTheme()));
            chip.setAlpha(selected ? 1f : 0.88f);
        }
    }

    private void scheduleApplyFilters() {
        // Each new change replaces the pending run, restarting the delay.
        if (pendingFilterRunnable != null) {
            mainHandler.removeCallbacks(pendingFilterRunnable);
        }
        pendingFilterRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first so later cancels don't target a run that already started.
                pendingFilterRunnable = null;
                applyFiltersAsync();
            }
        };
        mainHandler.postDelayed(pendingFilterRunnable, SEARCH_DEBOUNCE_MS);
    }

    private void applyFilters() {
        // Immediate filtering cancels a pending debounced run so the same filter doesn't run
        // twice.
        if (pendingFilterRunnable != null) {
            mainHandler.removeCallbacks(pendingFilterRunnable);
            pendingFilterRunnable = null;
        }
        applyFiltersAsync();
    }

    /**
     * Filters the scoped channels by category and search text on the worker and updates the
     * adapter on the main thread.
     */
    private void applyFiltersAsync() {
        // Selections and data are copied on the main thread so the worker never reads mutable
        // fields.
        final int token = ++filterRequestToken;
        final List<TvChannel> source = new ArrayList<>(scopedChannels);
        final Map<String, String> searchIndex = new HashMap<>(searchTextByChannelKey);
        final String query = currentSearchQuery();
        final String category = selectedCategory;
        final String countryCode = selectedCountryCode;

        filterExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<TvChannel> filtered = new ArrayList<>();
                for (int i = 0; i < source.size(); i++) {
                    TvChannel channel = source.get(i);
                    // Stream usability is checked again at filter time, so a channel that no
                    // longer has a usable candidate is hidden even if it was scoped earlier.
                    if (!TvStreamHealthStore.hasUsableStreamCandidate(channel.getStreams())) {
                        continue;
                    }

                    boolean categoryMatch = channelMatchesSelectedFilter(channel, category);
                    String haystack = searchIndex.get(channelSearchKey(channel));
                    // The query is trimmed and lower-cased while stored text is compared as is; a
                    // channel missing from the index matches only an empty query.
                    boolean queryMatch = query.isEmpty() || (haystack != null && haystack.contains(query));
                    if (categoryMatch && queryMatch) {
                        filtered.add(channel);
                    }
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped if a newer request started or the country, category or query
                        // changed while filtering ran.
                        if (!isAlive()
                                || token != filterRequestToken
                                || !countryCode.equals(selectedCountryCode)
                                || !category.equals(selectedCategory)
                                || !query.equals(currentSearchQuery())) {
                            return;
                        }
                        adapter.setChannels(filtered);
                        Log.d(TAG, "channels filtered: filter=" + selectedCountryLogLabel()
                                + " category=" + selectedCategory
                                + " queryLength=" + query.length()
                                + " scoped=" + source.size()
                                + " visible=" + filtered.size());
                        updateEmptyState(source, filtered);
                    }
                });
            }
        });
    }

    private boolean channelMatchesSelectedFilter(TvChannel channel, String category) {
        // All accepts every channel; Available tests usable streams; any other value uses the
        // channel's own category check.
        if (FILTER_ALL.equalsIgnoreCase(category)) return true;
        if (FILTER_AVAILABLE.equalsIgnoreCase(category)) {
            return TvStreamHealthStore.hasUsableStreamCandidate(channel.getStreams());
        }
        return channel.hasCategory(category);
    }

    private List<TvChannel> buildScopedChannelList(List<TvChannel> source, String countryCode) {
        // A null or empty code means all countries.
        boolean isGlobalAll = countryCode == null || countryCode.isEmpty();
        List<TvChannel> scoped = new ArrayList<>();

        for (int i = 0; i < source.size(); i++) {
            TvChannel channel = source.get(i);
            // Both sides are normalized, so a channel coded "GB" matches a selected "UK".
            if (!isGlobalAll && !countryCode.equalsIgnoreCase(normalizeLocaleCountry(channel.getCountryCode()))) {
                continue;
            }
            if (!TvStreamHealthStore.hasUsableStreamCandidate(channel.getStreams())) {
                continue;
            }
            scoped.add(channel);
        }

        Collections.sort(scoped, new Comparator<TvChannel>() {
            @Override
            public int compare(TvChannel first, TvChannel second) {
                return compareChannels(first, second);
            }
        });
        // A single country keeps the sorted order; all countries are interleaved by country within
        // each health bucket.
        if (!isGlobalAll) return scoped;
        return mixGlobalChannels(scoped);
    }

    /**
     * Groups channels by bucket, then by country in first-seen order, and takes one channel per
     * country per round. Example: sorted bucket-0 list US1, US2, FR1 becomes US1, FR1, US2.
     */
    private List<TvChannel> mixGlobalChannels(List<TvChannel> channels) {
        Map<Integer, LinkedHashMap<String, ArrayDeque<TvChannel>>> buckets = new LinkedHashMap<>();
        for (int i = 0; i < channels.size(); i++) {
            TvChannel channel = channels.get(i);
            int bucket = channelSortBucket(channel);
            LinkedHashMap<String, ArrayDeque<TvChannel>> queuesByCountry = buckets.get(bucket);
            if (queuesByCountry == null) {
                queuesByCountry = new LinkedHashMap<>();
                buckets.put(bucket, queuesByCountry);
            }
            String country = normalizeLocaleCountry(channel.getCountryCode());
            ArrayDeque<TvChannel> queue = queuesByCountry.get(country);
            if (queue == null) {
                queue = new ArrayDeque<>();
                queuesByCountry.put(country, queue);
            }
            queue.add(channel);
        }

        List<TvChannel> mixed = new ArrayList<>(channels.size());
        // Covers every value channelSortBucket returns, so no channel is skipped.
        for (int bucket = 0; bucket <= 4; bucket++) {
            LinkedHashMap<String, ArrayDeque<TvChannel>> queuesByCountry = buckets.get(bucket);
            if (queuesByCountry == null) continue;
            while (!queuesByCountry.isEmpty()) {
                // Empty queues are removed after the loop, since removing during entrySet
                // iteration would throw ConcurrentModificationException.
                List<String> emptyCountries = new ArrayList<>();
                for (Map.Entry<String, ArrayDeque<TvChannel>> entry : queuesByCountry.entrySet()) {
                    TvChannel channel = entry.getValue().pollFirst();
                    if (channel != null) mixed.add(channel);
                    if (entry.getValue().isEmpty()) emptyCountries.add(entry.getKey());
                }
                for (int i = 0; i < emptyCountries.size(); i++) {
                    queuesByCountry.remove(emptyCountries.get(i));
                }
            }
        }
        return mixed;
    }

    /**
     * Orders by health bucket ascending, then more usable streams first, then country name, then
     * channel name, ignoring case.
     */
    private int compareChannels(TvChannel first, TvChannel second) {
        int firstBucket = channelSortBucket(first);
        int secondBucket = channelSortBucket(second);
        // Buckets range from 0 to 4, so the subtraction gives the right sign.
        if (firstBucket != secondBucket) return firstBucket - secondBucket;
        int firstUsable = TvStreamHealthStore.countUsableStreams(first.getStreams());
        int secondUsable = TvStreamHealthStore.countUsableStreams(second.getStreams());
        // Reversed operands put the channel with more usable streams first.
        if (firstUsable != secondUsable) return secondUsable - firstUsable;
        int country = first.getCountryName().compareToIgnoreCase(second.getCountryName());
        if (country != 0) return country;
        return first.getName().compareToIgnoreCase(second.getName());
    }
    /**
     * AVAILABLE is 0; FAILED_WITH_FALLBACK and UNUSABLE are 4; other states go by usable count: 3
     * or more gives 1, 2 gives 2, fewer gives 3.
     */
    private int channelSortBucket(TvChannel channel) {
        TvStreamHealthStore.ChannelState state = TvStreamHealthStore.getChannelState(channel.getStreams());
        if (state == TvStreamHealthStore.ChannelState.AVAILABLE) return 0;
        if (state == TvStreamHealthStore.ChannelState.FAILED_WITH_FALLBACK) return 4;
        if (state == TvStreamHealthStore.ChannelState.UNUSABLE) return 4;
        int usable = TvStreamHealthStore.countUsableStreams(channel.getStreams());
        if (usable >= 3) return 1;
        if (usable == 2) return 2;
        return 3;
    }

    private void reconcileSelectedCountry() {
        // The intent country is tried once; it is marked applied even when not found, so later
        // reloads keep the user's selection.
        if (!appliedInitialCountryExtra && !initialCountryCodeFromExtra.isEmpty()) {
            TvCountry initial = findCountry(initialCountryCodeFromExtra);
            // Takes the loaded country's own code casing.
            if (initial != null) selectedCountryCode = initial.getCode();
            appliedInitialCountryExtra = true;
        }

        if (selectedCountryCode.isEmpty()) {
            selectedCountry = null;
            return;
        }

        // A selected country that disappeared from the new catalog falls back to All.
        if (findCountry(selectedCountryCode) == null) {
            selectedCountryCode = COUNTRY_ALL;
        }
        selectedCountry = findCountry(selectedCountryCode);
    }

    private String readInitialCountryCodeFromIntent() {
        Serializable extra = getIntent().getSerializableExtra(EXTRA_COUNTRY);
        // A missing extra or one of another type yields All.
        if (extra instanceof TvCountry) {
            return normalizeLocaleCountry(((TvCountry) extra).getCode());
        }
        return COUNTRY_ALL;
    }

    private TvCountry findCountry(String countryCode) {
        // Blank codes find nothing; otherwise the normalized code is compared ignoring case
        // against each loaded country.
        if (countryCode == null || countryCode.trim().isEmpty()) return null;
        String normalized = normalizeLocaleCountry(countryCode);
        for (int i = 0; i < countries.size(); i++) {
            TvCountry country = countries.get(i);
            if (country.getCode().equalsIgnoreCase(normalized)) return country;
        }
        return null;
    }

    private void updateHeaderText(int scopedCount) {
        titleView.setText("TV Channels");
        // No selected country means the All subtitle; otherwise the flag and name lead the count.
        if (selectedCountry == null) {
            subtitleView.setText("All countries · " + scopedCount + " live channels");
            return;
        }
        subtitleView.setText(selectedCountry.getFlag() + " " + selectedCountry.getName()
                + " · " + scopedCount + " live channels");
    }

    /**
     * Checked in priority order: empty catalog with retry, empty scope, no filter matches, else
     * hide the panel.
     */
    private void updateEmptyState(List<TvChannel> scoped, List<TvChannel> filtered) {
        if (catalogChannels.isEmpty()) {
            showState("No TV channels yet", "No countries with available streams were found.", true);
            return;
        }

        if (scoped.isEmpty()) {
            if (selectedCountry == null) {
                showState("No channels found", "No currently usable streams were found.", false);
                return;
            }
            showState("No channels found", selectedCountry.getName() + " does not have usable streams right now.", false);
            return;
        }

        if (filtered.isEmpty()) {
            showState("No matching channels", "Try a different search or category.", false);
            return;
        }

        hideState();
    }

    private String currentSearchQuery() {
        Editable editable = searchInput.getText();
        if (editable == null) return "";
        // The query is trimmed and lower-cased with Locale.US; a null Editable gives an empty
        // query, which matches every channel.
        return editable.toString().trim().toLowerCase(Locale.US);
    }

    private String channelSearchKey(TvChannel channel) {
        // For example, country "gb" and id "abc" give "UK|abc".
        return normalizeLocaleCountry(channel.getCountryCode()) + "|" + channel.getId();
    }

    private String selectedCountryLogLabel() {
        return selectedCountryCode.isEmpty() ? "ALL" : selectedCountryCode;
    }

    private String countryDescription(TvCountry country) {
        return country.getName() + ", " + country.getChannelCount() + " channels";
    }

    private boolean containsIgnoreCase(Iterable<String> values, String wanted) {
        for (String value : values) {
            if (value.equalsIgnoreCase(wanted)) return true;
        }
        return false;
    }

    private void removeIgnoreCase(Set<String> values, String wanted) {
        String toRemove = null;
        // Removes only the first value found that matches ignoring case.
        for (String value : values) {
            if (value.equalsIgnoreCase(wanted)) {
                toRemove = value;
                break;
            }
        }
        if (toRemove != null) values.remove(toRemove);
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showState(String title, String message, boolean showRetry) {
        stateTitle.setText(title);
        stateMessage.setText(message);
        // The retry button appears only for states that a reload can change.
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        statePanel.setVisibility(View.VISIBLE);
    }

    private void hideState() {
        statePanel.setVisibility(View.GONE);
    }

    private int dpToPx(int dp) {
        // Rounded to the nearest pixel, e.g. 42 dp at density 2.75 is 115.5, stored as 116.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Checked by every repository callback and posted result before touching views.
     */
    private boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    private static String normalizeLocaleCountry(String countryCode) {
        if (countryCode == null) return "";
        String normalized = countryCode.trim().toUpperCase(Locale.US);
        // GB is mapped to UK so both spellings compare equal across channels, countries and search
        // keys.
        if ("GB".equals(normalized)) return "UK";
        return normalized;
    }
}

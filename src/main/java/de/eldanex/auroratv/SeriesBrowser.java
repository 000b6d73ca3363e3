/*
 * Builds a full-screen, remote-friendly series browser inside one reused Dialog. It shows an
 * overview list filtered by group and search text, a detail page with season buttons, a paged
 * episode list and a cast page. Each page build cancels the previous page's subscriptions, worker
 * jobs and store watch, then bumps an epoch counter and returns it as a token. Background loads
 * run on one worker thread and post their UI step to the main thread, where it runs only if the
 * browser is open and the token still matches. Store change notifications re-run the current
 * page's loader after a short delay, and provider metadata subscriptions fill in plot, images,
 * cast and episode titles.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

final class SeriesBrowser implements AutoCloseable {
    /**
     * PAGE is the number of rows per list page; the overview asks for one extra row to learn
     * whether a next page exists.
     */
    private static final int PAGE = 40, BG = 0xff141416, MINT = 0xffff9b73, MUTED = 0xffb5b1ac;
    private final Activity activity; private final ChannelStore store; private final String profile;
    private final Consumer<Channel> play; private final ProviderRepository metadata;
    private final ProviderImages images;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs loads in submission order, so this class never runs two store
     * loads at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task ->
        new Thread(task, "ZapFaster IPTV-series-index"));

    /**
     * Both lists hold only the current page's work; page() and close() cancel and clear them.
     */
    private final List<ProviderRepository.Subscription> subscriptions = new ArrayList<>();
    private final List<Future<?>> jobs = new ArrayList<>();
    /**
     * epoch rises on every page build and on close; background results compare it with their
     * captured token and drop themselves when it differs. offset is the index of the first
     * overview row shown.
     */
    private Dialog dialog; private LinearLayout box; private boolean closed; private int epoch; private int offset;
    /**
     * "Alle" is the group value that the picker lists first, ahead of the store's series groups.
     */
    private String group = "Alle", query = "";
    /**
     * providerInfo is shared by the detail, episodes and cast pages of one series, so later pages
     * can use metadata already received; detail() resets it to null.
     */
    private ProviderMetadata.Info providerInfo;
    private ProviderSource providerSource;
    private Runnable debounce;
    private SeriesIndex.Subscription seriesWatch;
    private Runnable pendingIndexRefresh;
    private Consumer<String> primaryNavigation;

    SeriesBrowser(Activity activity, ChannelStore store, String profile, Consumer<Channel> play,
                  ProviderRepository metadata) {
        // Creates a new image loader for the activity; close() closes whichever loader the browser
        // holds.
        this(activity, store, profile, play, metadata, new ProviderImages(activity));
    }

    SeriesBrowser(Activity activity, ChannelStore store, String profile, Consumer<Channel> play,
                  ProviderRepository metadata, ProviderImages images) {
        this.activity = activity; this.store = store; this.profile = profile;
        this.play = play; this.metadata = metadata; this.images = images;
    }

    SeriesBrowser(Activity activity, ChannelStore store, String profile, Vault vault, Consumer<Channel> play) {
        this(activity, store, profile, play, new ProviderRepository(activity, vault, profile));
    }

    /**
     * The given repository is closed at once and a provider repository is built from the vault
     * instead, so the passed object plays no further part.
     */
    @Deprecated
    SeriesBrowser(Activity activity, ChannelStore store, String profile, Vault vault, Consumer<Channel> play,
                  TmdbRepository tmdb) {
        this(activity, store, profile, vault, play);
        tmdb.close();
    }

    /**
     * The consumer receives one of LIVE, MOVIE, SERIES or ALL from the tab row; while it is null,
     * page() adds no tab row.
     */
    void navigation(Consumer<String> primaryNavigation) {
        this.primaryNavigation = primaryNavigation;
    }

    void open() {
        overview();
    }

    /**
     * Sets the filter and resets to the first page before building the overview, so a caller can
     * open straight into a group or search.
     */
    void open(String group, String query) {
        this.group = group; this.query = query; offset = 0;
        overview();
    }

    /**
     * Returns false after close or when no dialog is showing, which leaves the key to the caller.
     */
    boolean dispatch(KeyEvent event) {
        if (closed) return false;
        Dialog current = dialog;
        return current != null && current.isShowing() && current.dispatchKeyEvent(event);
    }

    /**
     * Converts density-independent units to pixels, rounding; for example 20 at density 2.0 gives
     * 40 pixels.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String message, int spSize) {
        TextView view = new TextView(activity);
        view.setText(message); view.setTextSize(spSize); view.setTextColor(0xffffffff);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        return view;
    }

    /**
     * Every button shares this look; the focused state gets a darker accent fill and an accent
     * stroke so the focus stays visible when moving with a remote.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xffffffff);
        button.setTextSize(13);
        StateListDrawable selector = new StateListDrawable();
        for (boolean focused : new boolean[]{true, false}) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(focused ? 0xff493126 : 0xff202024);
            shape.setCornerRadius(dp(10));
            if (focused) shape.setStroke(dp(2), MINT);
            // The focused state is added before the empty catch-all state because a
            // StateListDrawable uses the first matching entry; in the other order the focused look
            // would never appear.
            selector.addState(focused
                    ? new int[]{android.R.attr.state_focused}
                    : new int[]{}, shape);
        }
        button.setBackground(selector); button.setPadding(dp(14), dp(5), dp(14), dp(5));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44));
        params.setMargins(dp(3), dp(3), dp(3), dp(3)); button.setLayoutParams(params);
        return button;
    }

    /**
     * Clears everything tied to the previous page before drawing a new one and returns the new
     * epoch, which async work for this page must match. Only the content view is replaced; the
     * Dialog itself is kept.
     */
    private int page(String title, Runnable back) {
        stopSeriesWatch();
        epoch++;
        // Cancelling stops callbacks from the old page; any result that still arrives is dropped
        // by the epoch check.
        for (ProviderRepository.Subscription subscription : subscriptions) subscription.cancel();
        subscriptions.clear();
        for (Future<?> job : jobs) job.cancel(true); jobs.clear();
        if (debounce != null) main.removeCallbacks(debounce);
        if (dialog == null) {
            // Any dismissal, whether from back on the overview or from picking an episode, runs
            // close() and ends the whole browser.
            dialog = new Dialog(activity); dialog.setOnDismissListener(d -> close());
        }
        box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(BG); box.setPadding(dp(20), dp(12), dp(20), dp(12));
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(title, 23), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button(AppText.text("ui.back"), back)); box.addView(header);
        if (primaryNavigation != null) {
            LinearLayout navigation = new LinearLayout(activity);
            String[] labels = {AppText.text("navigation.live_tv"), AppText.text("catalog.movies"),
                    AppText.text("catalog.series"), AppText.text("favorites.title")};
            String[] targets = {"LIVE", "MOVIE", "SERIES", "ALL"};
            for (int index = 0; index < targets.length; index++) {
                String target = targets[index];
                Button tab = button(labels[index], () -> primaryNavigation.accept(target));
                if (target.equals("SERIES")) tab.setTextColor(MINT);
                navigation.addView(tab, new LinearLayout.LayoutParams(
                        0, dp(44), 1));
            }
            box.addView(navigation);
        }
        // The key listener is replaced on every page so BACK runs this page's own back action;
        // both down and up events are consumed, and the action fires only on ACTION_UP, once per
        // press.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) back.run();
            return true;
        });
        // The layout values of -1 are MATCH_PARENT, so the dialog window fills the screen.
        dialog.setContentView(box); dialog.show(); dialog.getWindow().setLayout(-1, -1);
        return epoch;
    }

    /**
     * Runs work on the worker thread and posts the Runnable it returns to the main thread, which
     * runs it only if the browser is open and the token still matches. A failure shows a toast
     * under the same check, unless the thread was interrupted by cancel(true). Once the worker is
     * shut down, a new submission is rejected and quietly dropped.
     */
    private void task(int expected, Callable<Runnable> work) {
        try {
            jobs.add(worker.submit(() -> {
                try {
                    Runnable ui = work.call();
                    main.post(() -> { if (!closed && expected == epoch) ui.run(); });
                } catch (Exception ex) {
                    if (!Thread.currentThread().isInterrupted()) main.post(() -> {
                        if (!closed && epoch == expected) Toast.makeText(activity,
                                AppText.text("ui.could_not_load_series_data_please_open_again"),
                                Toast.LENGTH_LONG).show();
                    });
                }
            }));
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Detaches the store observer and drops any queued refresh, so a new page never receives the
     * old page's updates.
     */
    private void stopSeriesWatch() {
        if (seriesWatch != null) {
            seriesWatch.cancel(); seriesWatch = null;
        }
        if (pendingIndexRefresh != null) {
            main.removeCallbacks(pendingIndexRefresh); pendingIndexRefresh = null;
        }
    }

    /**
     * Coalesces store notifications: the first one schedules refresh 100 ms later, and any
     * notification while that refresh is pending is ignored. For example, five notifications
     * within 100 ms lead to one refresh. Only one watch is held, in seriesWatch, and page() stops
     * it.
     */
    private void watchSeries(int expected, Runnable refresh) {
        seriesWatch = store.observeSeries(() -> main.post(() -> {
            if (closed || expected != epoch || pendingIndexRefresh != null) return;
            pendingIndexRefresh = () -> {
                // Cleared before the refresh runs so the next notification can schedule another
                // one.
                pendingIndexRefresh = null;
                if (!closed && expected == epoch) refresh.run();
            };
            main.postDelayed(pendingIndexRefresh, 100);
        }));
    }

    /**
     * An error is reported ahead of completeness; otherwise the text shows progress as processed /
     * total.
     */
    private String indexStatus(SeriesIndex.State state) {
        if (!state.error.isEmpty()) return AppText.text("ui.build_paused_try_again");
        if (state.complete) return AppText.text("ui.series_fully_grouped");
        return AppText.text("ui.building") + state.processed + " / " + state.total + AppText.text("ui.episodes_more_series_to_follow");
    }

    // --- Browsing views ----------------------------------------------------

    private void overview() {
    // Back on the overview dismisses the dialog, which closes the browser.
    final int token = page(AppText.text("ui.series_68c746") + AppText.group(group), () -> dialog.dismiss());
        LinearLayout filter = new LinearLayout(activity);
        filter.addView(button(AppText.text("ui.group"), () -> {
            // Picking a group resets to the first page and rebuilds the overview with the new
            // filter.
            List<String> groups = new ArrayList<>(); groups.add("Alle");
            groups.addAll(store.groups("SERIES"));
            new AlertDialog.Builder(activity).setTitle(AppText.text("ui.series_group"))
                    .setItems(groups.stream().map(AppText::group).toArray(String[]::new),
                            (ignored, index) -> { group = groups.get(index); offset = 0; overview(); })
                    .show();
        }));
        filter.addView(button(query.isEmpty() ? AppText.text("ui.search_series") : AppText.text("ui.search") + query,
                () -> keyboard(AppText.text("ui.search_series"), query, value -> { query = value; offset = 0; overview(); })));
        filter.addView(button(AppText.text("ui.information_storage"), this::settings));
        filter.addView(text(AppText.text("ui.source_your_iptv_provider"), 12)); box.addView(filter);
        TextView serviceStatus = text(AppText.text("ui.loading_first_series"), 14);
        box.addView(serviceStatus);
        ListView list = new ListView(activity);
        box.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
    // The adapter reads rows and grouped through lambdas, so a refresh only replaces the list
    // contents and notifies. Until the index is complete, the count gets a prefix marking it as a
    // lower bound.
    List<ChannelStore.Series> rows = new ArrayList<>(); boolean[] grouped = {false};
    Rows adapter = new Rows(rows::size, row -> rows.get(row).title,
        row -> (grouped[0] ? "" : AppText.text("ui.at_least")) + rows.get(row).count
            + AppText.text("ui.available_episodes"),
        row -> rows.get(row).logo);
        list.setAdapter(adapter);
        list.setOnItemClickListener((ignored, view, position, id) -> {
            // Ignores a position beyond the current rows.
            if (position < rows.size()) detail(rows.get(position));
        });
        LinearLayout pagination = new LinearLayout(activity);
        // Moves back one page without going below zero; for example offset 20 becomes 0.
        pagination.addView(button(AppText.text("ui.previous"), () -> {
            offset = Math.max(0, offset - PAGE); overview();
        }));
        Button next = button(AppText.text("ui.next"), () -> { offset += PAGE; overview(); });
        next.setEnabled(false); pagination.addView(next);
        Button continueBuilding = button(AppText.text("ui.continue_building"), () -> {
            // Asks the store to retry the series index build, then rebuilds the overview with the
            // current filter.
            store.retrySeries(); overview();
        });
        continueBuilding.setVisibility(View.GONE); pagination.addView(continueBuilding);
        box.addView(pagination);
        // Copies the filter so every load of this page queries the values the page was built with,
        // even if the fields change later.
        final String currentGroup = group, currentQuery = query; final int currentOffset = offset;
        // One-element arrays act as flags shared by the lambdas: at most one load runs at a time,
        // and a refresh requested meanwhile is remembered and run once the current load has been
        // applied.
        final boolean[] loading = {false}, changedWhileLoading = {false};
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            if (closed || epoch != token) return;
            if (loading[0]) { changedWhileLoading[0] = true; return; }
            loading[0] = true;
            task(token, () -> {
                ChannelStore.SeriesSnapshot snapshot;
                try {
                    // Asks for PAGE + 1 rows; getting 41 means a next page exists, and only the
                    // first 40 are shown.
                    snapshot = store.seriesSnapshot(currentGroup, currentQuery, currentOffset,
                            PAGE + 1);
                } catch (Exception e) {
                    // A failed load ends too, so later changes load again.
                    main.post(() -> loading[0] = false);
                    throw e;
                }
                return () -> {
                    loading[0] = false;
                    boolean first = rows.isEmpty();
                    // Read before the rows are replaced so the first fill can restore the list
                    // position.
                    int selected = list.getSelectedItemPosition();
                    boolean more = snapshot.rows.size() > PAGE;
                    rows.clear();
                    rows.addAll(snapshot.rows.subList(0, Math.min(PAGE, snapshot.rows.size())));
                    grouped[0] = snapshot.state.complete;
                    next.setEnabled(more);
                    continueBuilding.setVisibility(snapshot.state.error.isEmpty() ? View.GONE : View.VISIBLE);
                    // Pairs the shown range with index progress; at offset 40 with 40 rows the
                    // range reads 41 to 80. An empty page reads as no results once the index is
                    // complete, and as still preparing before that.
                    serviceStatus.setText(AppText.format("common.status_pair", rows.isEmpty()
                                    ? AppText.text(snapshot.state.complete
                                    ? "ui.no_series_in_this_selection" : "ui.preparing_first_results")
                                    : AppText.format("catalog.range", currentOffset + 1,
                                    currentOffset + rows.size()),
                            indexStatus(snapshot.state)));
                    adapter.notifyDataSetChanged();
                    // Focus moves into the list only on the first non-empty fill, so later
                    // refreshes do not take focus from the buttons.
                    if (first && !rows.isEmpty()) {
                        list.setSelection(Math.max(0, selected)); list.requestFocus();
                    }
                    // Runs the deferred refresh only after loading was cleared, so it starts a new
                    // load instead of being deferred again.
                    if (changedWhileLoading[0]) {
                        changedWhileLoading[0] = false; refresh[0].run();
                    }
                };
            });
        };
        // The watch is registered before the first load so changes during that load are caught;
        // the loading flag folds them into one follow-up load.
        watchSeries(token, refresh[0]);
        refresh[0].run();
    }

    private void detail(ChannelStore.Series series) {
        // Back returns to the overview, which reads group, query and offset from the fields.
        // providerInfo is cleared so an earlier series' metadata never shows on this page.
        final int token = page(series.title, this::overview);
        providerInfo = null;
        LinearLayout hero = new LinearLayout(activity);
        box.addView(hero, new LinearLayout.LayoutParams(-1, 0, 1));
        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        hero.addView(poster, new LinearLayout.LayoutParams(dp(180), dp(265)));
        // Starts with the playlist logo; provider artwork replaces it when it arrives.
        image(poster, series.logo, 180, 265);
        LinearLayout info = new LinearLayout(activity); info.setOrientation(LinearLayout.VERTICAL);
        hero.addView(info, new LinearLayout.LayoutParams(0, -1, 1));
        TextView source = text(AppText.text("ui.local_episodes_available_loading_provider_information"), 13);
        info.addView(source);
        ScrollView plotScroll = new ScrollView(activity);
        TextView plot = text(AppText.text("playlist.playlist_title") + series.original + "\n" + series.count + AppText.text("ui.available_episodes"), 16);
        plotScroll.addView(plot); info.addView(plotScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        HorizontalScrollView seasonsScroll = new HorizontalScrollView(activity);
        LinearLayout seasons = new LinearLayout(activity); seasonsScroll.addView(seasons);
        box.addView(seasonsScroll);
        TextView indexInfo = text("", 12);
        box.addView(indexInfo);
        // Holds the seasons already shown as buttons in ascending order, so repeated loads after
        // store changes add only new seasons.
        SortedSet<Integer> seen = new TreeSet<>();
        Runnable loadSeasons = () -> task(token, () -> {
            List<Integer> loaded = store.seasons(series.id);
            return () -> {
                indexInfo.setText(indexStatus(store.seriesState()));
                for (int season : loaded) if (seen.add(season)) {
                    // Inserts each button at its sorted position: with seasons 1 and 3 shown, a
                    // new season 2 gets index 1 and lands between them. Negative seasons sort
                    // first and are labelled as unsorted episodes, and season 0 is labelled
                    // Specials.
                    int index = new ArrayList<>(seen).indexOf(season);
                    seasons.addView(button(season < 0 ? AppText.text("ui.unsorted_episodes")
                            : season == 0 ? "Specials" : AppText.text("ui.season") + season,
                            () -> episodes(series, season, 0)), index);
                }
            };
        });
        // Reloads the seasons and the index progress whenever the store reports series changes.
        watchSeries(token, loadSeasons);
        loadSeasons.run();

        LinearLayout actions = new LinearLayout(activity);
        actions.addView(button(AppText.text("ui.cast"), () -> cast(series)));
        actions.addView(text(AppText.text("ui.source_your_iptv_provider"), 12));
        box.addView(actions);

        // The callback can fire more than once; a null info updates only the status text.
        // Non-empty provider artwork replaces the poster.
        subscriptions.add(metadata.series(store, series, (provided, status) -> {
            if (closed || epoch != token) return; source.setText(status);
            if (provided == null) return; providerInfo = provided;
            plot.setText(AppText.format("playlist.description_with_original_title", provided.details(),
                    AppText.isolate(series.original)));
            if (!provided.image.isEmpty()) image(poster, provided.image, 180, 265);
        }));
    }

    private void episodes(ChannelStore.Series series, int selectedSeason, int fromRow) {
        // Shows one page of up to PAGE episodes of the season, starting at fromRow; paging
        // rebuilds the whole page with a new fromRow.
        final int token = page(series.title + " · " + (selectedSeason < 0 ? AppText.text("ui.unsorted")
                : selectedSeason == 0 ? "Specials" : AppText.text("ui.season") + selectedSeason),
                () -> detail(series));
        TextView source = text(AppText.text("playlist.only_episodes_from_your_playlist_matched_using_provider_episode"), 13);
        box.addView(source);
        TextView indexInfo = text("", 12);
        box.addView(indexInfo);
        ListView list = new ListView(activity); box.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        List<Channel> rows = new ArrayList<>(); Map<String, ProviderMetadata.Episode> matches = new HashMap<>();
        // Title, subtitle and image come from the provider match for the channel key when one
        // exists, and otherwise from the playlist channel. The fifth function supplies the series
        // artwork as the image fallback.
        Rows adapter = new Rows(rows::size, row -> {
            Channel channel = rows.get(row); ProviderMetadata.Episode match = matches.get(channel.key());
            return match != null && !match.title.isEmpty() ? match.title : channel.name;
        }, row -> {
            ProviderMetadata.Episode match = matches.get(rows.get(row).key());
            return match == null ? AppText.text("ui.available_no_provider_information_saved")
                    : match.date + (match.date.isEmpty() ? "" : " · ") + match.plot;
        }, row -> {
            ProviderMetadata.Episode match = matches.get(rows.get(row).key());
            return match != null && !match.image.isEmpty() ? match.image : rows.get(row).logo;
        }, row -> providerInfo != null && !providerInfo.image.isEmpty()
                ? providerInfo.image : series.logo);
        list.setAdapter(adapter);
        list.setOnItemClickListener((ignored, view, position, id) -> {
            if (position >= rows.size()) return;
            Channel channel = rows.get(position);
            // The dialog is dismissed before the channel is handed to the player, and dismissal
            // also closes the browser.
            dialog.dismiss(); play.accept(channel);
        });
        LinearLayout pagination = new LinearLayout(activity);
        // Previous clamps at zero; for example fromRow 20 goes to 0.
        pagination.addView(button(AppText.text("ui.previous"), () -> episodes(
                series, selectedSeason, Math.max(0, fromRow - PAGE))));
        Button next = button(AppText.text("ui.next"), () -> episodes(
                series, selectedSeason, fromRow + PAGE));
        pagination.addView(next); pagination.addView(text(AppText.text("ui.source_your_iptv_provider"), 12));
        box.addView(pagination);
        // Rebuilds the key-to-episode map from scratch. A match needs both provider info and the
        // provider source that gives each channel's stream id, so without the source no row
        // matches. An exception stops matching and keeps the matches found so far.
        Runnable match = () -> {
            matches.clear();
            if (providerInfo != null) try {
                ProviderSource streams = providerSource;
                for (Channel channel : rows) {
                    ProviderMetadata.Episode episode = streams == null ? null
                            : providerInfo.episodes.get(streams.streamId(channel));
                    if (episode != null) matches.put(channel.key(), episode);
                }
            } catch (Exception ignored) {}
            adapter.notifyDataSetChanged();
        };
        // Loads the whole season on the worker and slices it there. With 85 episodes and fromRow
        // 80, rows 80 to 84 are shown, and next stays disabled because 120 is not below 85.
        Runnable loadEpisodes = () -> task(token, () -> {
            List<Channel> allRows = store.episodes(series.id, selectedSeason);
            List<Channel> visible = new ArrayList<>();
            for (int index = fromRow; index < Math.min(allRows.size(), fromRow + PAGE); index++)
                visible.add(allRows.get(index));
            boolean more = fromRow + PAGE < allRows.size();
            return () -> {
                boolean firstInsert = rows.isEmpty();
                rows.clear(); rows.addAll(visible); next.setEnabled(more);
                indexInfo.setText(indexStatus(store.seriesState()));
                // Matches are recomputed after every reload because the rows changed.
                match.run();
                if (firstInsert && !rows.isEmpty()) {
                    list.setSelection(0); list.requestFocus();
                }
            };
        });
        watchSeries(token, loadEpisodes);
        loadEpisodes.run();
        // When provider info arrives, the source lookup runs on the worker; once the source is
        // stored on the main thread, matching runs again.
        subscriptions.add(metadata.series(store, series, (info, status) -> {
            if (closed || epoch != token) return; source.setText(AppText.format("catalog.source_scope_summary", status));
            if (info == null) return; providerInfo = info;
            task(token, () -> {
                ProviderSource streams = metadata.sourceForImagesAndEpisodes(); return () -> {
                    providerSource = streams;
                    match.run();
                };
            });
        }));
    }

    private void cast(ChannelStore.Series series) {
    // Read before page() runs, so metadata already received for the series shows at once; the
    // subscription then keeps it current.
    final ProviderMetadata.Info initial = providerInfo;
    final int token = page(AppText.text("ui.cast_225222") + series.title, () -> detail(series));
        TextView source = text(AppText.text(initial == null ? "ui.loading_provider_information"
                : "ui.source_your_iptv_provider"), 13); box.addView(source);
        TextView cast = text(initial == null || initial.cast.isEmpty() ?
                AppText.text("ui.no_information_from_provider") : initial.cast, 20);
        ScrollView scroll = new ScrollView(activity); scroll.addView(cast); box.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        subscriptions.add(metadata.series(store, series, (info, status) -> {
            if (closed || epoch != token) return; source.setText(status);
            if (info == null) return;
            providerInfo = info;
            cast.setText(info.cast.isEmpty() ? AppText.text("ui.no_information_from_provider") : info.cast);
        }));
    }

    // On-screen key grid edits the text directly; Android's soft keyboard only
    // opens when explicitly requested.
    private void keyboard(String label, String current, Consumer<String> accept) {
        // Builds its own dialog outside the page and epoch handling, so dismissing it leaves the
        // browser open. Grid keys insert at the cursor and stop once the text reaches 120
        // characters.
        Dialog search = new Dialog(activity); LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(20), dp(12), dp(20), dp(12));
        panel.setBackgroundColor(BG); panel.addView(text(label, 22));
        EditText input = new EditText(activity); input.setSingleLine(); input.setTextColor(0xffffffff);
        input.setShowSoftInputOnFocus(false); input.setText(current);
        input.setSelection(input.length()); panel.addView(input);
        for (String row : new String[]{"ABCDEFGHIJ", "KLMNOPQRST", "UVWXYZ0123", "456789ÄÖÜß"}) {
            LinearLayout line = new LinearLayout(activity); panel.addView(line);
            for (char character : row.toCharArray()) {
                String value = String.valueOf(character);
                Button key = button(value, () -> {
                    // getSelectionEnd can be -1 when there is no selection, so it is clamped to 0.
                    int cursor = Math.max(0, input.getSelectionEnd());
                    if (input.length() < 120) input.getText().insert(cursor, value);
                });
                key.setPadding(0, 0, 0, 0);
                key.setLayoutParams(new LinearLayout.LayoutParams(0, dp(40), 1));
                line.addView(key);
            }
        }
        LinearLayout controls = new LinearLayout(activity);
        controls.addView(button(AppText.text("ui.space"), () -> input.append(" ")));
        controls.addView(button("⌫", () -> {
            int cursor = Math.max(0, input.getSelectionEnd());
            // Deletes the character before the cursor; at position 0 nothing changes.
            if (cursor > 0) input.getText().delete(cursor - 1, cursor);
        }));
        controls.addView(button(AppText.text("ui.android_keyboard"), () -> {
            // Soft input stays off on focus until this button turns it on and asks for it
            // explicitly.
            input.setShowSoftInputOnFocus(true); input.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }));
        controls.addView(button(AppText.text("ui.apply"), () -> {
            // Passes the text to the caller, which for search resets to the first page and
            // rebuilds the overview; only the input dialog is closed.
            accept.accept(input.getText().toString()); search.dismiss();
        }));
        panel.addView(controls); search.setContentView(panel); search.show();
        search.getWindow().setLayout(dp(760), LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void settings() {
        // The token is not kept because this page starts no async work.
        page(AppText.text("ui.provider_information_storage"), this::overview);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text(AppText.text("ui.movie_and_series_information_comes_exclusively_from_your_configured"), 18));
        box.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Static, so it can be shown without a browser instance; the message includes the version
     * string from SetupServer.version.
     */
    static void about(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(AppText.text("ui.zapfaster_iptv_data_sources"))
                .setMessage(AppText.text("brand.name") + " " + SetupServer.version(activity)
                        + AppText.text("ui.movie_and_series_information_your_iptv_provider_api_no"))
                .setPositiveButton(AppText.text("common.close"), null).show();
    }

    // --- Image helpers -----------------------------------------------------

    private void image(ImageView view, String url, int widthDp, int heightDp) {
        // Converts the sizes to pixels before binding.
        images.bind(view, url, dp(widthDp), dp(heightDp));
    }

    /**
     * Walks the view tree depth first and clears the Glide request on each ImageView, so no image
     * load outlives the browser.
     */
    private void clearImages(View view) {
        if (view instanceof ImageView image) Glide.with(activity).clear(image);
        if (view instanceof ViewGroup parent) for (int i = 0; i < parent.getChildCount(); i++)
            clearImages(parent.getChildAt(i));
    }

    /**
     * Repeat calls return at once through closed. Bumping epoch and cancelling jobs turns any
     * posted UI step into a no-op; shutdownNow interrupts the running load and makes later task()
     * calls be rejected. dialog is nulled before dismiss, so the close() call from the dismiss
     * listener returns at once.
     */
    @Override public void close() {
        if (closed) return; closed = true;
        stopSeriesWatch();
        epoch++; if (debounce != null) main.removeCallbacks(debounce);
        for (ProviderRepository.Subscription subscription : subscriptions) subscription.cancel();
        subscriptions.clear();
        for (Future<?> job : jobs) job.cancel(true); jobs.clear();
        metadata.close(); images.close(); worker.shutdownNow();
        if (box != null) { clearImages(box); box.removeAllViews(); box = null; }
        Dialog current = dialog; dialog = null; if (current != null && current.isShowing()) current.dismiss();
        providerInfo = null; providerSource = null;
    }

    /**
     * A list adapter that reads its contents through functions of the row position, so it always
     * shows the caller's current list; the position also serves as item and id.
     */
    private final class Rows extends BaseAdapter {
        final IntSupplier length;
        final IntFunction<String> title, subtitle, poster;
        final IntFunction<String> fallback;

        Rows(int count, IntFunction<String> title, IntFunction<String> subtitle,
             IntFunction<String> poster) {
            this(() -> count, title, subtitle, poster);
        }

        Rows(IntSupplier length, IntFunction<String> title, IntFunction<String> subtitle,
             IntFunction<String> poster) {
            this(length, title, subtitle, poster, position -> "");
        }

        Rows(IntSupplier length, IntFunction<String> title, IntFunction<String> subtitle,
             IntFunction<String> poster, IntFunction<String> fallback) {
            this.length = length; this.title = title;
            this.subtitle = subtitle; this.poster = poster; this.fallback = fallback;
        }

        @Override public int getCount() { return length.getAsInt(); }
        @Override public Object getItem(int item) { return item; }
        @Override public long getItemId(int item) { return item; }
        /**
         * Reuses a recycled row with its child views kept in the tag array, which acts as a view
         * holder; a new row gets a fixed-size logo and a text column with a one-line name and a
         * two-line detail.
         */
        @Override public View getView(int item, View convert, ViewGroup parent) {
            LinearLayout row;
            ImageView logo;
            TextView name, detail;
            if (convert instanceof LinearLayout existing) {
                row = existing; Object[] holder = (Object[]) row.getTag();
                logo = (ImageView) holder[0]; name = (TextView) holder[1]; detail = (TextView) holder[2];
            } else {
                row = new LinearLayout(activity);
                row.setPadding(dp(6), dp(5), dp(6), dp(5));
                logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(logo, new LinearLayout.LayoutParams(dp(62), dp(76)));
                LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
                name = text("", 18); detail = text("", 13);
                name.setMaxLines(1); detail.setMaxLines(2); detail.setTextColor(MUTED);
                content.addView(name); content.addView(detail);
                row.addView(content, new LinearLayout.LayoutParams(0,
                        dp(82), 1));
                row.setTag(new Object[]{logo, name, detail});
            }
            name.setText(title.apply(item)); detail.setText(subtitle.apply(item));
            // The image loader receives the poster and a fallback; the fallback is an empty string
            // unless the five-argument constructor was used.
            images.bind(logo, poster.apply(item), fallback.apply(item), dp(62), dp(76));
            return row;
        }
    }
}

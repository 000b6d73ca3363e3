/*
 * Shows one movie channel in a full-screen dialog. The channel's name, logo and group appear
 * first. It then asks the provider repository for metadata and swaps in the provider description,
 * cast and poster when a result arrives. The repository and image loader belong to this dialog and
 * are released by close(), which Play, Back and any dismissal all reach. The closed flag makes
 * repeated close() calls harmless and makes late metadata results be ignored.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class ProviderMovieDialog implements AutoCloseable {
    private final Activity activity;
    private final ProviderRepository repository;
    private final ProviderImages images;
    private Dialog dialog;
    /**
     * Set once by close() and read on the main thread by the metadata callback, so results that
     * arrive after teardown do not touch the views.
     */
    private boolean closed;

    ProviderMovieDialog(Activity activity, Vault vault, String profile, Channel channel, Consumer<Channel> play) {
        this.activity = activity;
        repository = new ProviderRepository(activity, vault, profile);
        images = new ProviderImages(activity);
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF141416);
        root.setPadding(dp(22), dp(16), dp(22), dp(16));
        root.addView(text(channel.name, 24));
        TextView status = text(AppText.text("ui.loading_provider_information"), 14);
        root.addView(status);
        LinearLayout content = new LinearLayout(activity);
        // Height 0 with weight 1 lets the content row take all vertical space left between the
        // header lines and the button row.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(poster, new LinearLayout.LayoutParams(dp(180), dp(270)));
        // The playlist logo is shown at first; a provider image replaces it later only if the
        // metadata carries a non-empty image.
        images.bind(poster, channel.logo, dp(180), dp(270));
        ScrollView scroll = new ScrollView(activity);
        TextView details = text(AppText.text("playlist.playlist") + channel.group, 18);
        scroll.addView(details);
        content.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(text(AppText.text("ui.source_your_iptv_provider"), 12));
        LinearLayout buttons = new LinearLayout(activity);
        Button playButton = new Button(activity);
        playButton.setText(AppText.text("player.play"));
        playButton.setOnClickListener(value -> {
            // The dialog and its loaders are torn down before playback is handed the channel.
            close();
            play.accept(channel);
        });
        buttons.addView(playButton);
        Button back = new Button(activity);
        back.setText(AppText.text("ui.back"));
        back.setOnClickListener(value -> close());
        buttons.addView(back);
        root.addView(buttons);
        dialog.setContentView(root);
        dialog.setOnDismissListener(value -> close());
        dialog.show();
        // Sets the window to match its parent in both directions, so the dialog fills the screen
        // instead of keeping the default dialog size.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        back.requestFocus();
        // The returned subscription is not kept; repository.close() in close() stops this work,
        // and the closed check below also drops anything that still arrives.
        repository.movie(channel, (info, message) -> {
            if (closed) {
                return;
            }
            status.setText(message);
            if (info != null) {
                details.setText(info.cast.isEmpty() ? info.details() : AppText.format("provider.description_with_cast", info.details(), AppText.isolate(info.cast)));
                if (!info.image.isEmpty()) {
                    images.bind(poster, info.image, dp(180), dp(270));
                }
            }
        });
    }

    /**
     * Converts dp to pixels with rounding, e.g. 22 dp at density 2.0 gives 44 px and 16 dp at
     * density 1.5 gives 24 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextColor(Color.WHITE);
        text.setTextSize(size);
        text.setPadding(dp(10), dp(5), dp(10), dp(5));
        return text;
    }

    @Override
    public void close() {
        // dismiss() below fires the dismiss listener, which calls close() again; because closed is
        // set first, that nested call returns here.
        if (closed) {
            return;
        }
        closed = true;
        repository.close();
        images.close();
        // The field is cleared before dismissing, so this instance keeps no reference to a dialog
        // that has been torn down.
        Dialog owned = dialog;
        dialog = null;
        if (owned != null && owned.isShowing()) {
            owned.dismiss();
        }
    }
}

/*
 * Draws a channel-by-time programme guide on a Canvas and moves a selected channel row and a time
 * cursor from D-pad keys. Each onDraw pass recomputes the layout fields, keeps the selected row on
 * screen, draws the programmes clipped to a two-hour window that begins at `start`, draws the now
 * and cursor lines and a status line, and then schedules the next redraw. onKeyDown changes `row`
 * or `cursor` and moves `start` to the cursor's half hour when the cursor leaves the window. OK
 * passes the selected channel to the tune callback.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

// Programme guide drawn directly on a Canvas: channels as rows, a two-hour window as columns.
final class TimelineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by clockText for every formatted time, so drawing does not allocate a Date per label.
     */
    private final Date clockDate = new Date();
    // Laid-out labels keyed by text, width, text size and layout direction.
    private final LruCache<String, StaticLayout> labels = new LruCache<>(192);
    private final DateFormat clock = DateFormat.getTimeInstance(DateFormat.SHORT, AppText.locale());
    private final int mint = Color.rgb(255, 155, 115);
    private final List<Channel> channels;
    private final Guide guide;
    private final Consumer<Channel> tune;
    /**
     * Left edge of the visible window in epoch milliseconds, always a multiple of 30 minutes.
     */
    private long start;
    private long cursor;
    private int row;
    /**
     * Index of the topmost visible channel row, corrected on each draw.
     */
    private int first;
    /**
     * left, top, height and scale are recomputed at the start of every onDraw and are valid only
     * after the first draw.
     */
    private float left;
    private float top;
    private float height;
    /**
     * Pixels per millisecond of the two-hour window.
     */
    private float scale;

    private TimelineView(
            Context context,
            AttributeSet attrs,
            List<Channel> channels,
            Guide guide,
            Consumer<Channel> tune) {
        super(context, attrs);
        cursor = System.currentTimeMillis();
        // Rounds down to the half hour: a cursor 17 minutes past a half-hour mark gives a start 17
        // minutes earlier.
        start = cursor - cursor % 1_800_000L;
        this.channels = channels;
        this.guide = guide;
        this.tune = tune;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setContentDescription(AppText.text(
                "epg.programme_guide_arrows_channel_and_time_ok_watch_channel"));
    }

    private String clockText(long timestamp) {
        clockDate.setTime(timestamp);
        return clock.format(clockDate);
    }

    @SuppressWarnings("unused")
    public TimelineView(Context context) {
        // The inflation constructors show an empty guide whose OK key does nothing.
        this(context, null, Collections.emptyList(), new Guide(), channel -> {});
    }

    @SuppressWarnings("unused")
    public TimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, Collections.emptyList(), new Guide(), channel -> {});
    }

    TimelineView(
            Context context,
            List<Channel> channels,
            Guide guide,
            Consumer<Channel> tune) {
        this(context, null, channels, guide, tune);
    }
    private float textScale() {
        // Clamped to at least 1, so a smaller system font never shrinks the rows below their base
        // size.
        return Math.max(1f, getResources().getConfiguration().fontScale);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private boolean rtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    private void label(Canvas canvas, String text, float x, float y, float width, int color, float size) {
        // Labels get 4 px of padding on each side, so a width of 8 or less leaves no room for
        // text.
        if (width <= 8) {
            return;
        }
        // In RTL the canvas is already mirrored; mirror it back so text is not drawn reversed and mirror
        // the position instead.
        TextPaint paint = textPaint;
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                size,
                getResources().getDisplayMetrics()));
        int requestedWidth = Math.max(1, (int) (width - 8));
        // The key holds the pixel text size and the direction, so a change in font scale or layout
        // direction builds new layouts instead of reusing old ones.
        String key = text + '|' + requestedWidth + '|' + paint.getTextSize() + '|' + rtl();
        StaticLayout layout = labels.get(key);
        if (layout == null) {
            // Paragraph direction follows the view's layout direction.
            layout = StaticLayout.Builder
                    .obtain(text, 0, text.length(), paint, requestedWidth)
                    .setMaxLines(1)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setIncludePad(false)
                    .setTextDirection(rtl()
                            ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                            : TextDirectionHeuristics.FIRSTSTRONG_LTR)
                    .build();
            labels.put(key, layout);
        }
        canvas.save();
        if (rtl()) {
            canvas.translate(getWidth(), 0f);
            canvas.scale(-1f, 1f);
            // Undoing the mirror also moves the rectangle. With a view 1000 px wide, a label at x
            // 200 that is 100 px wide is drawn from x 700.
            x = getWidth() - x - width;
        }
        // The layout draws from its top, and the ascent is negative, so y acts as the text
        // baseline.
        canvas.translate(x + 4f, y + paint.getFontMetrics().ascent);
        layout.draw(canvas);
        canvas.restore();
    }

    private void fill(Canvas canvas, float left, float top, float right, float bottom, int color) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(20, 20, 22));
        canvas.save();
        if (rtl()) {
            canvas.translate(getWidth(), 0f);
            canvas.scale(-1f, 1f);
        }
        left = dp(190);
        // Header and row heights grow with the font scale.
        top = dp(44) * textScale();
        height = dp(66) * textScale();
        // Two hours span the width right of the channel column.
        float available = Math.max(1f, getWidth() - left);
        // Example: with 1730 px available, 30 minutes spans 1730 / 7,200,000 × 1,800,000 = 432.5
        // px.
        scale = available / 7_200_000f;
        // Rows that fit between the header and a 48 dp footer, at least one.
        int visible = Math.max(1, (int) ((getHeight() - top - dp(48) * textScale()) / height));
        // Clamping to size − visible stops the list from scrolling past its last full page. The
        // two checks below then scroll just enough to show `row`: with 5 visible rows, row 7 and
        // first 0, first becomes 3.
        first = Math.max(0, Math.min(first, Math.max(0, channels.size() - visible)));
        if (row < first) {
            first = row;
        }
        if (row >= first + visible) {
            first = row - visible + 1;
        }

        // Five time labels at 0, 30, 60, 90 and 120 minutes after start.
        for (int slot = 0; slot <= 4; slot++) {
            float x = left + slot * 1_800_000L * scale;
            label(canvas, clockText(start + slot * 1_800_000L), x, dp(27) * textScale(), dp(100), Color.LTGRAY, 14);
        }

        for (int index = first; index < Math.min(channels.size(), first + visible); index++) {
            Channel channel = channels.get(index);
            float y = top + (index - first) * height;
            fill(canvas, 0, y, left - 2, y + height - 2, index == row ? Color.rgb(73, 49, 38) : Color.rgb(32, 32, 36));
            label(canvas, (index + 1) + "  " + channel.name, 2, y + dp(36) * textScale(), left - 6, Color.WHITE, 15);
            fill(canvas, left, y, getWidth(), y + height - 2, Color.rgb(36, 36, 40));
            boolean hasProgramme = false;
            for (Guide.Programme programme : guide.upcoming(channel)) {
                // Programmes wholly outside the window are skipped. Programmes that overlap an
                // edge are trimmed to the channel column and the view width below.
                if (programme.end <= start || programme.start >= start + 7_200_000L) {
                    continue;
                }
                hasProgramme = true;
                float programmeLeft = Math.max(left, left + (programme.start - start) * scale);
                float programmeRight = Math.min(getWidth(), left + (programme.end - start) * scale);
                // A block is highlighted only on the selected row and only when the cursor falls
                // in its half-open range [start, end).
                boolean selected = index == row && programme.start <= cursor && programme.end > cursor;
                fill(canvas, programmeLeft + 1, y + 1, programmeRight - 1, y + height - 3, selected ? Color.rgb(96, 61, 44) : Color.rgb(45, 43, 48));
                canvas.save();
                // The clip keeps the title and time labels inside the programme block.
                canvas.clipRect(programmeLeft, y, programmeRight, y + height - 2);
                // Title with its time range underneath.
                label(canvas, programme.title, programmeLeft + 5, y + dp(27) * textScale(), programmeRight - programmeLeft - 10, Color.WHITE, 15);
                label(canvas, clockText(programme.start) + " – " + clockText(programme.end), programmeLeft + 5, y + dp(49) * textScale(), programmeRight - programmeLeft - 10,
                        selected ? mint : Color.LTGRAY, 12);
                canvas.restore();
            }
            if (!hasProgramme) {
                label(canvas, AppText.text("epg.no_data"), left + 8, y + dp(36) * textScale(), getWidth() - left, Color.LTGRAY, 14);
            }
        }

        long now = System.currentTimeMillis();
        float nowX = left + (now - start) * scale;
        // The now line appears only while the current time lies inside the window.
        if (nowX >= left && nowX < getWidth()) {
            fill(canvas, nowX, top, nowX + dp(2), getHeight() - dp(45), mint);
            label(canvas, AppText.text("epg.now"), nowX, dp(42), dp(60), mint, 11);
        }
        float cursorX = left + (cursor - start) * scale;
        // The cursor line is drawn unconditionally, because onKeyDown keeps the cursor inside the
        // window.
        fill(canvas, cursorX, top, cursorX + dp(1), getHeight() - dp(45), Color.WHITE);
        String status = AppText.text("ui.channel_time_ok_watch_channel_now_back_close");
        if (!channels.isEmpty()) {
            // The status shows the first programme on the selected row that contains the cursor.
            // Otherwise the key help text stays.
            for (Guide.Programme programme : guide.upcoming(channels.get(row))) {
                if (programme.start <= cursor && programme.end > cursor) {
                    status = clockText(programme.start) + " – " + clockText(programme.end)
                            + "  " + programme.title + "   ·   " + AppText.text("ui.ok_to_watch");
                    break;
                }
            }
        }
        // Only update the description when it changes, not on every periodic redraw.
        String announcement = (channels.isEmpty() ? "" : channels.get(row).name + ". ") + status;
        if (!announcement.contentEquals(getContentDescription())) {
            setContentDescription(announcement);
        }
        label(canvas, status, 4, getHeight() - dp(16), getWidth() - 8, Color.WHITE, 14);
        canvas.restore();
        // Each draw schedules the next one after 30 seconds, which keeps the now line and the
        // status current.
        postInvalidateDelayed(30_000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // In RTL the timeline is mirrored, so the arrow keys are swapped to match the
                // screen direction.
                cursor += rtl() ? -1_800_000L : 1_800_000L;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cursor += rtl() ? 1_800_000L : -1_800_000L;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                row = Math.max(0, row - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Stays at 0 when there are no channels.
                row = Math.min(Math.max(0, channels.size() - 1), row + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (!channels.isEmpty()) {
                    tune.accept(channels.get(row));
                }
                // Returns without redrawing, because tuning does not change the guide state.
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play moves the cursor back to the current time.
                cursor = System.currentTimeMillis();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Example: with start at 10:00 and the cursor moved to 12:00, the cursor falls outside the
        // window, so start becomes 12:00.
        if (cursor < start || cursor >= start + 7_200_000L) {
            start = cursor - cursor % 1_800_000L;
        }
        invalidate();
        return true;
    }
}

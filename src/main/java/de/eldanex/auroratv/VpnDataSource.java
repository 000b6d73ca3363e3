/*
 * Wraps a media3 DataSource so that no media bytes flow unless the supplied condition holds. open
 * first runs the refresh hook, then checks the condition, and read checks it again on every call,
 * so a stream already playing fails once the condition turns false. close and the metadata calls
 * pass straight through, so closing still works after a refused read.
 */
package de.eldanex.auroratv;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class VpnDataSource implements DataSource {
    private final DataSource delegate;
    private final BooleanSupplier allowed;
    private final Runnable refresh;

    VpnDataSource(DataSource delegate, BooleanSupplier allowed) {
        // The default refresh hook does nothing.
        this(delegate, allowed, () -> {
        });
    }

    VpnDataSource(DataSource delegate, BooleanSupplier allowed, Runnable refresh) {
        this.delegate = delegate;
        this.allowed = allowed;
        this.refresh = refresh;
    }

    private void check() throws IOException {
        if (!allowed.getAsBoolean()) throw new IOException(AppText.text("player.playback_requires_vpn"));
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The refresh runs before the check so that the condition sees current state when a stream
        // opens.
        refresh.run();
        check();
        return delegate.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Checked per read, not only at open, so a mid-stream change stops playback with an
        // IOException.
        check();
        return delegate.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public Uri getUri() {
        return delegate.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        delegate.addTransferListener(listener);
    }
}

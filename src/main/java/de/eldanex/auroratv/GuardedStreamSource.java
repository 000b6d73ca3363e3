/*
 * Wraps a Media3 DataSource so that each open first gets a lease from StreamConnections for its
 * session and holds it until close. Every read, and the end of open, checks that the session is
 * still current. If not, they throw InterruptedIOException, which stops a stream that has been
 * replaced. Each step is logged under the session and the lease id.
 */
package de.eldanex.auroratv;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

/** Hält die Verbindungsreservierung bis zum Schließen der Quelle. */
final class GuardedStreamSource implements DataSource {
  private final DataSource delegate;
  private final StreamConnections gate;
  private final long session;
  private final PlaybackLog log;
  /**
   * Non-null from a successful acquire until a successful close; a second open during that time is
   * refused.
   */
  private StreamConnections.Lease lease;

  GuardedStreamSource(DataSource delegate, StreamConnections gate, long session, PlaybackLog log) {
    this.delegate = delegate;
    this.gate = gate;
    this.session = session;
    this.log = log;
  }

  private void event(String action) {
    // Logs connection id 0 before acquire finishes or after release.
    if (log != null) log.event(action, "stream_session", session, "connection_id", lease == null ? 0L : lease.id);
  }

  @Override public long open(DataSpec dataSpec) throws IOException {
    if (lease != null) throw new IOException(AppText.text("ui.stream_source_already_open"));
    event("connection_wait");
    try { lease = gate.acquire(session); }
    catch (StreamConnections.ClosePendingException error) {
      event("connection_close_timeout"); throw error;
    }
    event("connection_opening");
    try {
      long length = delegate.open(dataSpec);
      // Checked again after the possibly slow delegate open, because the session may have been
      // replaced while it waited.
      if (!gate.current(session)) {
        throw new InterruptedIOException("Stream-Auftrag ersetzt.");
      }
      event("connection_opened");
      return length;
    } catch (IOException | RuntimeException error) {
      // Closes at once so the lease goes back to the gate; a failure while closing is attached as
      // suppressed to the original error.
      try { close(); }
      catch (IOException closeError) { error.addSuppressed(closeError); }
      throw error;
    }
  }

  @Override public int read(byte[] buffer, int offset, int length) throws IOException {
    if (!gate.current(session)) throw new InterruptedIOException("Stream-Auftrag ersetzt.");
    return delegate.read(buffer, offset, length);
  }

  @Override public void close() throws IOException {
    StreamConnections.Lease current = lease;
    if (current == null) return;
    event("connection_closing");
    // If the delegate fails to close, the lease stays set and is not returned. A later close call
    // tries again.
    try { delegate.close(); }
    catch (IOException | RuntimeException error) {
      event("connection_close_failed");
      throw error;
    }
    event("connection_closed");
    gate.closed(current);
    lease = null;
  }

  @Override public void addTransferListener(TransferListener transferListener) {
    delegate.addTransferListener(transferListener);
  }

  @Override public Map<String, List<String>> getResponseHeaders() {
    return delegate.getResponseHeaders();
  }

  @Override public Uri getUri() {
    return delegate.getUri();
  }
}

/*
 * Streams UTF-8 text into fixed-size blocks that are each encrypted on their own with AES-GCM, and
 * decrypts them again one block at a time while reading. `write` sends text through a buffered
 * writer into an in-memory block, and each full block goes out as a record. A record is a length,
 * the cipher's IV and the ciphertext, and an empty final record ends the stream. Every block is
 * authenticated together with its index, so `open` rejects reordered, swapped or truncated blocks.
 * `open` also rejects trailing bytes after the terminator.
 */
package de.eldanex.auroratv;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypts app-private data in authenticated 256-KiB blocks without loading the full file. */
final class ChunkStore {
    /**
     * MAGIC heads the stream and is also mixed into every block's authenticated data, and BLOCK
     * caps the plaintext bytes per record.
     */
    private static final int MAGIC = 0x41555232, BLOCK = 256 * 1024;

    interface Content { void write(Writer writer) throws Exception; }

    /**
     * Builds 8 bytes of additional authenticated data: MAGIC followed by the big-endian block
     * index, e.g. the block at index 2 ends in 00 00 00 02, so a block moved to another position
     * fails its tag check.
     */
    static byte[] aad(int index) {
        return ByteBuffer.allocate(8).putInt(MAGIC).putInt(index).array();
    }

    /**
     * Closes the given output when done, even if content fails; everything content writes ends up
     * encrypted, never in plain form.
     */
    static void write(OutputStream output, SecretKey key, Content content) throws Exception {
        final DataOutputStream out = new DataOutputStream(output); out.writeInt(MAGIC);
        final class Chunks extends OutputStream {
            final byte[] block = new byte[BLOCK]; int size, index;
            void emit() throws IOException {
                try {
                    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Initialising without parameters lets the cipher pick a fresh IV for this
                    // block, and index counts blocks from 0 in the order they are emitted.
                    cipher.init(Cipher.ENCRYPT_MODE, key); cipher.updateAAD(aad(index++));
                    final byte[] encrypted = cipher.doFinal(block, 0, size);
                    // The length covers ciphertext plus the 16-byte tag, so a full block is
                    // recorded as BLOCK + 16, and resetting size starts the next block empty.
                    out.writeInt(encrypted.length); out.write(cipher.getIV()); out.write(encrypted); size = 0;
                } catch (Exception exception) { throw new IOException(AppText.text("ui.encryption_failed"), exception); }
            }
            /**
             * A block is emitted the moment it fills, so size never stays at BLOCK between calls.
             */
            @Override public void write(int value) throws IOException { block[size++] = (byte) value; if (size == BLOCK) emit(); }
            @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                while (length > 0) {
                    // Copies only what still fits: with size at BLOCK − 144 and length 500, 144
                    // bytes fill and emit the block, then the loop copies the remaining 356.
                    final int count = Math.min(BLOCK - size, length); System.arraycopy(bytes, offset, block, size, count);
                    size += count; offset += count; length -= count; if (size == BLOCK) emit();
                }
            }
        }
        final Chunks chunks = new Chunks(); final Writer writer = new BufferedWriter(new OutputStreamWriter(chunks, StandardCharsets.UTF_8));
        // The writer must be flushed first so buffered characters reach the block, then any
        // partial block is emitted, then emit with size 0 writes the empty terminator record;
        // afterwards the plaintext buffer is zeroed and the output closed regardless of errors.
        try { content.write(writer); writer.flush(); if (chunks.size > 0) chunks.emit(); chunks.emit(); out.flush(); }
        finally { Arrays.fill(chunks.block, (byte) 0); out.close(); }
    }

    /**
     * The returned reader owns the input: closing it wipes the last decrypted block and closes the
     * stream, and a wrong header closes the input immediately.
     */
    static Reader open(InputStream input, SecretKey key) throws IOException {
        final DataInputStream in = new DataInputStream(input);
        if (in.readInt() != MAGIC) { in.close(); throw new IOException(AppText.text("playlist.invalid_playlist_storage")); }
        final class DecryptingStream extends InputStream implements AutoCloseable {
            byte[] plain = new byte[0]; int offset, index; boolean ended;
            /**
             * Returns true while unread plaintext remains; otherwise reads and decrypts the next
             * record, or returns false once the terminator has been seen.
             */
            boolean availableChunk() throws IOException {
                if (offset < plain.length) return true; if (ended) return false;
                try {
                    // Valid lengths run from 16 (tag only, the terminator) to BLOCK + 16, which
                    // also bounds the allocation for a damaged length field.
                    final int size = in.readInt(); if (size < 16 || size > BLOCK + 16) throw new IOException(AppText.text("ui.invalid_storage_block"));
                    final byte[] iv = new byte[12], encrypted = new byte[size]; in.readFully(iv); in.readFully(encrypted);
                    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The expected index is supplied here, so a record read out of sequence fails
                    // authentication in doFinal.
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv)); cipher.updateAAD(aad(index++));
                    // The previous block is zeroed before its reference is replaced.
                    Arrays.fill(plain, (byte) 0); plain = cipher.doFinal(encrypted); offset = 0;
                    // An empty plaintext is the terminator, and any byte after it is rejected; a
                    // stream cut off before the terminator makes readInt throw EOFException
                    // instead of ending quietly.
                    if (plain.length == 0) { ended = true; if (in.read() != -1) throw new IOException("Unerwartete Speicherdaten."); return false; }
                    return true;
                } catch (IOException exception) { throw exception; }
                catch (Exception exception) { throw new IOException(AppText.text("playlist.could_not_decrypt_playlist"), exception); }
            }
            @Override public int read() throws IOException { if (!availableChunk()) return -1; return plain[offset++] & 0xff; }
            @Override public int read(byte[] bytes, int byteOffset, int length) throws IOException {
                // A zero-length request returns 0 without reading a record; otherwise at most the
                // rest of the current block is copied.
                if (length == 0) return 0; if (!availableChunk()) return -1;
                final int count = Math.min(length, plain.length - offset); System.arraycopy(plain, offset, bytes, byteOffset, count); offset += count; return count;
            }
            @Override public void close() throws IOException { Arrays.fill(plain, (byte) 0); in.close(); }
        }
        // Decodes the decrypted bytes as UTF-8, matching the writer in `write`.
        return new InputStreamReader(new DecryptingStream(), StandardCharsets.UTF_8);
    }
}

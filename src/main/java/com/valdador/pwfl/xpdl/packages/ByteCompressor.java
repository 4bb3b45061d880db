/*
 * Compresses byte arrays with Deflate at its fastest level and restores them, all in memory, so
 * that uncompress(compress(x)) gives back x. Each call creates its own Deflater or Inflater and
 * ends it in a finally block, which frees its native memory even when an exception is thrown; no
 * state is shared between calls.
 */
package com.valdador.pwfl.xpdl.packages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflate compression of package contents kept in memory.
 */
public class ByteCompressor {

	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		try {
			deflater.setInput(data);
			deflater.finish();
			// The starting capacity is a quarter of the input, but at least 64 bytes; the stream
			// grows beyond that as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 4));
			byte[] buffer = new byte[8192];
			while (!deflater.finished()) {
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	public static byte[] uncompress(byte[] data) {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
			byte[] buffer = new byte[8192];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// If no bytes came out and the inflater still wants more input or a dictionary,
				// finished() can never become true, so this ends the loop instead of spinning
				// forever.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new UncheckedIOException(new IOException("Truncated compressed data"));
				}
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			// A stream that is not valid Deflate data surfaces as the same unchecked type as
			// truncation, with the cause kept.
			throw new UncheckedIOException(new IOException("Corrupt compressed data", e));
		} finally {
			inflater.end();
		}
	}
}

package com.valdador.pwfl.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finding the character encoding of a file from its content.
 */
public final class FileEncodingUtils {

	// enough for a byte order mark and the XML declaration
	private static final int HEADER_SIZE = 1024;

	private static final Pattern XML_ENCODING = Pattern
			.compile("^\\s*<\\?xml[^>]*?\\sencoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._:-]*)[\"']");

	private FileEncodingUtils() {
	}

	/**
	 * The encoding of an XML document: its byte order mark, else the encoding of its XML declaration, else UTF-8
	 * (the XML default). The stream must support mark/reset; it is reset to where it was, so it can still be read
	 * whole.
	 */
	public static Charset detectXmlEncoding(InputStream in) throws IOException {
		in.mark(HEADER_SIZE);
		byte[] header = new byte[HEADER_SIZE];
		int length = 0;
		try {
			int read;
			while (length < HEADER_SIZE && (read = in.read(header, length, HEADER_SIZE - length)) > 0) {
				length += read;
			}
		} finally {
			in.reset();
		}
		header = Arrays.copyOf(header, length);

		if (startsWith(header, 0xEF, 0xBB, 0xBF)) {
			return StandardCharsets.UTF_8;
		}
		if (startsWith(header, 0xFE, 0xFF) || startsWith(header, 0x00, '<', 0x00, '?')) {
			return StandardCharsets.UTF_16BE;
		}
		if (startsWith(header, 0xFF, 0xFE) || startsWith(header, '<', 0x00, '?', 0x00)) {
			return StandardCharsets.UTF_16LE;
		}
		// the declaration is plain ASCII in every ASCII-compatible encoding
		Matcher matcher = XML_ENCODING.matcher(new String(header, StandardCharsets.ISO_8859_1));
		if (matcher.find() && Charset.isSupported(matcher.group(1))) {
			return Charset.forName(matcher.group(1));
		}
		return StandardCharsets.UTF_8;
	}

	private static boolean startsWith(byte[] data, int... prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if ((data[i] & 0xFF) != prefix[i]) {
				return false;
			}
		}
		return true;
	}
}

package com.valdador.pwfl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Decompression of text that the browser packed with the LZ-String algorithm (compressToBase64), as the form
 * preview sends its large parameters.
 */
public final class LzStringUtils {

	private static final String BASE64_KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	private LzStringUtils() {
	}

	/**
	 * The text of a compressToBase64 result; "" for null, null for "" or damaged input.
	 */
	public static String decompressFromBase64(String input) {
		if (input == null) {
			return "";
		}
		if (input.isEmpty()) {
			return null;
		}
		// each Base64 character holds 6 bits
		return decompress(input.length(), 32, index -> index < input.length()
				? Math.max(BASE64_KEYS.indexOf(input.charAt(index)), 0) : 0);
	}

	private interface ValueSource {
		int get(int index);
	}

	// Reads the bits of the input from the highest of each value down
	private static final class BitReader {
		private final ValueSource source;
		private final int resetValue;
		private int value;
		private int position;
		private int index;

		BitReader(ValueSource source, int resetValue) {
			this.source = source;
			this.resetValue = resetValue;
			this.value = source.get(0);
			this.position = resetValue;
			this.index = 1;
		}

		int read(int count) {
			int bits = 0;
			for (int power = 1; power != 1 << count; power <<= 1) {
				int bit = value & position;
				position >>= 1;
				if (position == 0) {
					position = resetValue;
					value = source.get(index++);
				}
				bits |= (bit > 0 ? 1 : 0) * power;
			}
			return bits;
		}
	}

	private static String decompress(int length, int resetValue, ValueSource source) {
		List<String> dictionary = new ArrayList<>();
		// codes 0, 1 and 2 are the commands "8-bit char", "16-bit char" and "end"
		for (int i = 0; i < 3; i++) {
			dictionary.add(null);
		}
		int enlargeIn = 4;
		int numBits = 3;
		BitReader reader = new BitReader(source, resetValue);

		String firstEntry;
		switch (reader.read(2)) {
		case 0:
			firstEntry = String.valueOf((char) reader.read(8));
			break;
		case 1:
			firstEntry = String.valueOf((char) reader.read(16));
			break;
		case 2:
			return "";
		default:
			return null;
		}
		dictionary.add(firstEntry);
		String previous = firstEntry;
		StringBuilder result = new StringBuilder(firstEntry);

		while (true) {
			if (reader.index > length) {
				return "";
			}
			int code = reader.read(numBits);
			switch (code) {
			case 0:
				dictionary.add(String.valueOf((char) reader.read(8)));
				code = dictionary.size() - 1;
				enlargeIn--;
				break;
			case 1:
				dictionary.add(String.valueOf((char) reader.read(16)));
				code = dictionary.size() - 1;
				enlargeIn--;
				break;
			case 2:
				return result.toString();
			default:
				break;
			}
			if (enlargeIn == 0) {
				enlargeIn = 1 << numBits;
				numBits++;
			}

			String entry;
			if (code < dictionary.size() && dictionary.get(code) != null) {
				entry = dictionary.get(code);
			} else if (code == dictionary.size()) {
				entry = previous + previous.charAt(0);
			} else {
				return null;
			}
			result.append(entry);
			dictionary.add(previous + entry.charAt(0));
			enlargeIn--;
			previous = entry;

			if (enlargeIn == 0) {
				enlargeIn = 1 << numBits;
				numBits++;
			}
		}
	}
}

package com.talrarex.util.json.extjs.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson set-up of the JSON servlets: dates as the program's date-time text (yyyy-MM-dd HH:mm:ss).
 */
public final class GsonFactory {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Gson GSON = getGsonBuilder().create();

	private GsonFactory() {
	}

	public static Gson getGson() {
		return GSON;
	}

	/** A new builder with the common set-up, for callers that add their own options. */
	public static GsonBuilder getGsonBuilder() {
		return new GsonBuilder().setDateFormat(DATE_FORMAT);
	}
}

package com.talrarex.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rows of the data chooser "tint" of form/chooser.xpdl, served by a class: the tints light and dark. */
public class TintRows {

	private static final List<String> TINTS = List.of("light", "dark");

	public List<Map<String, String>> getDataChooserResult(int start, int limit, String sort, String dir,
			Map<String, String> criteria, Map<String, String> customKeys) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (String tint : TINTS.subList(Math.min(start, TINTS.size()), Math.min(start + limit, TINTS.size()))) {
			rows.add(Map.of("code", tint));
		}
		return rows;
	}

	public Integer getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys) {
		return TINTS.size();
	}
}

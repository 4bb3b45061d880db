package com.talrarex.util;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;

/**
 * Checks before a displaytag export of search results that the rows fit into one Excel sheet (65535 rows under
 * the header) and that no value is longer than an Excel cell takes (32767 characters).
 */
public class DisplaytagExportController {

	public static final int MAX_ROWS = 65535;
	public static final int MAX_CELL_LENGTH = 32767;

	private final I18N oMessage;

	public DisplaytagExportController(I18N oMessage) {
		this.oMessage = oMessage;
	}

	public DisplaytagExportControlResult control(ArrayList<AdvanceSearchResult> results) {
		if (results == null) {
			return new DisplaytagExportControlResult(true, null);
		}
		if (results.size() > MAX_ROWS) {
			return new DisplaytagExportControlResult(false,
					oMessage.getString("Eksport_przekracza_limit_wierszy", results.size(), MAX_ROWS));
		}
		for (AdvanceSearchResult result : results) {
			for (AdvanceSearchResult.AdvanceVariable variable : result.getAlVariables()) {
				String value = variable.getDisplayValue() != null ? variable.getDisplayValue() : variable.getValue();
				if (value != null && value.length() > MAX_CELL_LENGTH) {
					return new DisplaytagExportControlResult(false,
							oMessage.getString("Eksport_przekracza_limit_znakow", variable.getViewname(), MAX_CELL_LENGTH));
				}
			}
		}
		return new DisplaytagExportControlResult(true, null);
	}

	/** Whether the export may go on, and why not. */
	public static class DisplaytagExportControlResult {

		private final boolean success;
		private final String errorMessage;

		public DisplaytagExportControlResult(boolean success, String errorMessage) {
			this.success = success;
			this.errorMessage = errorMessage;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}
}

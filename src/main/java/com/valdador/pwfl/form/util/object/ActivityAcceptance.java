package com.valdador.pwfl.form.util.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The course of one task acceptance: its outcome, the validation errors (by validator id),
 * messages, confirmations the user has to give, validators to call back, form cells in error and
 * the page to go to afterwards.
 */
@Data
@NoArgsConstructor
public class ActivityAcceptance {

	private boolean success;
	private Boolean auditSuccess = false;
	private Map<String, List<String>> errors = new LinkedHashMap<>();
	private List<String> messages = new ArrayList<>();
	private List<String> confirmations = new ArrayList<>();
	private List<String> callbackValidators = new ArrayList<>();
	private List<String> errorCells = new ArrayList<>();
	private String forwardUrl;

	public void addMessage(String message) {
		if (!(messages instanceof ArrayList)) {
			messages = new ArrayList<>(messages);
		}
		messages.add(message);
	}
}

package com.valdador.pwfl.form.web.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The answer to a task acceptance: on success the confirmations and the page to go to, on failure
 * the validation errors (by validator), messages, validators to call back and cells in error.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class AcceptActivityResult extends SubmitResult {

	private boolean resetPassword;
	private List<String> messages = new ArrayList<>();
	private Map<String, List<String>> errors;
	private List<String> confirmations = new ArrayList<>();
	private List<String> callbackValidators = new ArrayList<>();
	private List<String> errorCells = new ArrayList<>();
	private String forwardUrl;
}

/*
 * Keeps the state of one form validation per thread. activate creates a context for an action and
 * binds it to the calling thread. current hands that context to validators anywhere on the thread,
 * and deactivate unbinds it. A thread that is not deactivated keeps the old context until the next
 * activate replaces it. Messages are gathered in ValidationErrors, grouped under whichever
 * validator id is current when they are added.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.form.validator.error.DefinedConfirmation;
import com.valdador.pwfl.workflow.form.validator.error.DefinedError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one form validation on the current thread: the action being performed, the messages
 * that validators add (grouped by the validator that was current), and the confirmation and error
 * declared for the running validator.
 */
public class ValidationContext {

	/**
	 * Holds one context per thread; a second activate on the same thread replaces the first one
	 * without any cleanup.
	 */
	private static final ThreadLocal<ValidationContext> CURRENT = new ThreadLocal<>();

	private final String actionName;
	private final ValidationErrors validationErrors = new ValidationErrors();
	private DefinedConfirmation confirmation;
	private DefinedError error;
	private boolean loggingEnabled;

	private ValidationContext(String actionName) {
		this.actionName = actionName;
	}

	public static ValidationContext activate(String actionName) {
		ValidationContext context = new ValidationContext(actionName);
		CURRENT.set(context);
		return context;
	}

	public static ValidationContext current() {
		ValidationContext context = CURRENT.get();
		if (context == null) {
			// Fails fast instead of returning null, so code that runs outside an activated
			// validation learns about it at once.
			throw new IllegalStateException("No validation context is active.");
		}
		return context;
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	public String getActionName() {
		return actionName;
	}

	public ValidationErrors getValidationErrors() {
		return validationErrors;
	}

	public DefinedConfirmation getConfirmation() {
		return confirmation;
	}

	public void setConfirmation(DefinedConfirmation confirmation) {
		this.confirmation = confirmation;
	}

	public DefinedError getError() {
		return error;
	}

	public void setError(DefinedError error) {
		this.error = error;
	}

	public void enableLogging() {
		this.loggingEnabled = true;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/** Messages of the validators, by validator id (messages added with no current validator go under ""). */
	public static class ValidationErrors {
		private final Map<String, List<String>> errors = new LinkedHashMap<>();
		/**
		 * Messages added before any validator is set, or after removeCurrentValidator, are grouped
		 * under "".
		 */
		private String currentValidator = "";

		public void setCurrentValidator(String validatorId) {
			this.currentValidator = validatorId;
		}

		public void removeCurrentValidator() {
			this.currentValidator = "";
		}

		public void add(String message) {
			// Example: after setCurrentValidator("v1"), add("a") and add("b") give {"v1": ["a",
			// "b"]}. Groups keep the order of their first message.
			errors.computeIfAbsent(currentValidator, k -> new ArrayList<>()).add(message);
		}

		public boolean isEmpty() {
			// A validator that was made current but added nothing leaves no key behind, so the
			// collection stays empty.
			return errors.isEmpty();
		}

		public Map<String, List<String>> getErrors() {
			return errors;
		}

		/**
		 * Builds a new list each call, flattening the groups in the order of their first message.
		 */
		public List<String> getAll() {
			List<String> all = new ArrayList<>();
			errors.values().forEach(all::addAll);
			return all;
		}
	}
}

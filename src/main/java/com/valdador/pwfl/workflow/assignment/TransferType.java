package com.valdador.pwfl.workflow.assignment;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Why a user got a task from another one: the other's deactivation (or an explicit reassignment), a
 * substitution, or a move of the activity.
 */
public enum TransferType {
	DEACTIVATION("taken over from "),
	SUBSTITUTION("substitute for "),
	MOVE("moved from ");

	private final String defaultShortName;

	private TransferType(String defaultShortName) {
		this.defaultShortName = defaultShortName;
	}

	// Prefix put before the source user's name, from the message bundle when it has one
	public String getTanslatedShortName() {
		String key = "TransferType." + name() + ".short";
		String message = MessageHelper.getOptionalMessage(key);
		return key.equals(message) ? defaultShortName : message;
	}
}

package com.talrarex.util.documents.handlers;

/**
 * What a document-class action does when its event happens; the value is the type stored on the
 * action (as the action screens store it), the message key that of its name.
 */
public enum DocumentHandlerTypes {
	REWRITE_IDX_FROM_DOC_TO_PROCESS("rewriteIdxFromProcessToDoc", "Przepisanie_indeksow_z_procesu_do_dokumentu"),
	RUN_SCRIPT("runScript", "Uruchomienie_skryptu");

	public final String value;

	public final String messageKey;

	DocumentHandlerTypes(String value, String messageKey) {
		this.value = value;
		this.messageKey = messageKey;
	}
}

package com.talrarex.util.documents.handlers;

/**
 * What a document-class action does when its event happens; the value is the message key of its
 * name and the type stored on the action.
 */
public enum DocumentHandlerTypes {
	REWRITE_IDX_FROM_DOC_TO_PROCESS("Przepisanie_indeksow_z_procesu_do_dokumentu"),
	RUN_SCRIPT("Uruchomienie_skryptu");

	public final String value;

	DocumentHandlerTypes(String value) {
		this.value = value;
	}
}

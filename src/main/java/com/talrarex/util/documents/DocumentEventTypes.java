/*
 * Lists the document events that a document-class action can react to, each with the message key
 * of its name and the action types allowed for it. Every event allows running a script. Only the
 * two events that attach a document to a process (new in process, connected from the archive) also
 * allow rewriting indexes.
 */
package com.talrarex.util.documents;

import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Document events that document-class actions react to; the value is the message key of the
 * event's name.
 */
public enum DocumentEventTypes {
	NEW_DOCUMENT_IN_ARCHIVE("Dodanie_nowego_dokumentu_z_poziomu_archiwum", DocumentHandlerTypes.RUN_SCRIPT),
	NEW_DOCUMENT_IN_PROCESS("Dodanie_nowego_dokumentu_z_poziomu_procesu", DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS,
			DocumentHandlerTypes.RUN_SCRIPT),
	ADD_DOCUMENT_TO_PROCESS("Podlaczenie_dokumentu_z_archiwum", DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS,
			DocumentHandlerTypes.RUN_SCRIPT),
	DELETE_DOCUMENT_FROM_PROCESS("Odlaczenie_dokumentu", DocumentHandlerTypes.RUN_SCRIPT),
	DELETE_DOCUMENT_FROM_ARCHIVE("Usuniecie_dokumentu", DocumentHandlerTypes.RUN_SCRIPT);

	public final String value;

	public final List<DocumentHandlerTypes> allowedActionTypes;

	DocumentEventTypes(String value, DocumentHandlerTypes... allowedActionTypes) {
		this.value = value;
		// Wrapped as unmodifiable so code sharing the constant cannot change its allowed types;
		// the listed order is kept, for example the index rewrite before the script.
		this.allowedActionTypes = Collections.unmodifiableList(Arrays.asList(allowedActionTypes));
	}
}

package com.talrarex.database.documentViews;

/**
 * Where the documents of a document view are shown; the constant names are also message keys.
 */
public enum DocumentViewDisplayLocation {
	/** On the task's form. */
	FORM,
	/** In the task's documents tab. */
	DOCUMENTS
}

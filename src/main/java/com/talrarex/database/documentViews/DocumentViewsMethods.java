package com.talrarex.database.documentViews;

import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

/**
 * Static access to the document views for the Struts actions.
 */
public final class DocumentViewsMethods {

	private DocumentViewsMethods() {
	}

	private static DocumentViewsService service() {
		return SpringContext.getBean(DocumentViewsService.class);
	}

	/** Stores a new view (not displayed by Office 365) and gives its id. */
	public static long addDocumentView(String name, String description, String procDefId, String taskDefId, String userId, Long docClassId,
			boolean descending, int amount, String regex, DocumentViewDisplayLocation showOn) {
		DocumentViewsTable view = new DocumentViewsTable(name, description, procDefId, taskDefId, userId, docClassId, descending, amount, regex,
				showOn);
		view.setDisplayByOffice365(false);
		return service().addDocumentView(view);
	}

	public static void changeDocumentView(DocumentViewsTable view) {
		service().changeDocumentView(view);
	}

	public static void deleteDocumentViewById(long id) {
		service().deleteDocumentViewById(id);
	}

	public static DocumentViewsTable getDocumentViewById(long id) {
		return service().get(id);
	}

	/** The views equal to the example in each of its non-null fields. */
	public static List<DocumentViewsTable> getDocumentViewsByExample(DocumentViewsTable example) {
		return service().getDocumentViewsByExample(example);
	}
}

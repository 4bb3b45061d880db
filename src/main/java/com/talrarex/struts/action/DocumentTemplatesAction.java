package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * The document templates of a process definition, for the template screens that add or delete one.
 */
public class DocumentTemplatesAction {

	public ArrayList<DocumentTemplateTable> GetDocumentTemplates(HttpServletRequest request, String processId) {
		return new DBManagement().GetAllDocumentTemplates(processId);
	}
}

package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * The actions of a document class, as the action list pages after adding, changing and deleting one show them.
 */
public class ActionsAction {

	public ArrayList<ActionTable> GetActions(HttpServletRequest request, String docclassId) {
		return DBManagement.GetAllActions(docclassId);
	}

}

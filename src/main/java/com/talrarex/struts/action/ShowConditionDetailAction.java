/*
 * Loads all indices of the document class named by the docclassId parameter and forwards them to
 * the "showConditionDetail" view. Several request parameters are copied unchanged into request
 * attributes for that view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowConditionDetailAction extends Action{

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String docclassId = request.getParameter("docclassId");
		
		new DBManagement();
		// GetAllIndecies is static and is called on the class.
		ArrayList alIndecies = DBManagement.GetAllIndecies(docclassId);
		
		request.setAttribute("alIndecies", alIndecies);
		// These values are passed through as raw strings and are null when the parameter is
		// absent.
		request.setAttribute("conditionRight", request.getParameter("conditionRight"));
		request.setAttribute("window", request.getParameter("window"));
		request.setAttribute("resourceName", request.getParameter("resourceName"));
		request.setAttribute("isGroup", request.getParameter("isGroup"));
		
		request.setAttribute("docclassId", docclassId);
		
		return mapping.findForward("showConditionDetail");
	}
}

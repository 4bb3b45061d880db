/*
 * Redisplays a task's process map smaller, passing the activity and process ids through unchanged
 * and dividing the requested image size by 1.5.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EnsmallImageAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		String activityId = request.getParameter("activityId");
		String processId = request.getParameter("processId");

		String sSize = request.getParameter("imageSize");
		// A missing or non-numeric size parameter throws NumberFormatException, which is not
		// caught here.
		int iSize = new Integer(sSize);
		// The result is truncated: 300 gives "200", and 100 gives 66.67, which becomes "66". So
		// enlarging and then shrinking can drift, as in 101 → 151 → 100.
		double dSize = iSize / 1.50;
		sSize = "" + (new Double(dSize)).intValue();

		request.setAttribute("activityId", activityId);
		request.setAttribute("processId", processId);
		request.setAttribute("imageSize", sSize);

		return mapping.findForward("showMapInTask");
	}
}

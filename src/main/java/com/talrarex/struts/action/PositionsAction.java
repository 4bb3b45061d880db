/*
 * Struts action that logs each call and then always forwards to the "showPositions" mapping.
 * Unlike the other actions, it does no session or login check and ignores the form and the
 * response.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PositionsAction extends Action
{
	private static final Logger log = LoggerFactory.getLogger(PositionsAction.class);

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	{
		log.info("******************************PositionsAction********************");

		return mapping.findForward("showPositions");
	}
}

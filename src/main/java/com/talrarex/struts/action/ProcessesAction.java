/*
 * A Struts action that logs its call and forwards to the "showProcesses" view, without reading the
 * request or the form.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessesAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(ProcessesAction.class);

	public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws BaseException {
		log.info("******************************ProcessesAction********************");
		// The forward name must match one defined for this action in the Struts mapping.
		return mapping.findForward("showProcesses");
	}

}

/*
 * Forwards straight to "showUserViewConf" without touching the session, the form or the database.
 */
package com.talrarex.struts.action;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowViewSettingsAction extends Action {
	private static final Logger log = LoggerFactory.getLogger(ShowViewSettingsAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws SQLException {
		// No rights or session check happens here, and the declared SQLException is never thrown
		// by this body.
		return mapping.findForward("showUserViewConf");
	}

}

/*
 * Detaches one role from a position for an admin user, then shows the position's role list again.
 * The session must hold a username, and the user must pass checkIsUserAdmin; otherwise the request
 * goes to disconnect or welcome. Both ids come from request parameters, and the role service
 * removes the link. EditPositionAction then runs on the same request to reload the position data
 * before showNewRoles is returned.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.ServletUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeletePositionRoleAction extends Action {

	public static Logger log = Logger.getLogger(DeletePositionRoleAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.info("******************************DeletePositionRoleAction********************");
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			// A missing session and a session without a username are treated alike, as a lost
			// login.
			return mapping.findForward("disconnect");
		}
		if (!Authorization.checkIsUserAdmin((String) session.getAttribute("username"))) {
			return mapping.findForward("welcome");
		}

		try {
			
			String positionId = request.getParameter("positionId");
			String sRoleId = request.getParameter("roleId");
			Long roleId = ServletUtils.readLong(sRoleId);
			Long pId = ServletUtils.readLong(positionId);
			
			ServiceFactory.getStructureService();
			RoleService roleService = ServiceFactory.getRoleService();
			
			roleService.detachRole(pId, roleId);
			
			request.setAttribute("auditSuccess", true);
			
			EditPositionAction epa = new EditPositionAction();
			// Its forward is discarded; it is called only for the positionInfo, roleIdNameAList
			// and iPageSize attributes it puts on the request.
			epa.execute(mapping, form, request, response);
			
			
			
			return mapping.findForward("showNewRoles");
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Any exception from parsing, detaching or reloading is logged, and the same view is
		// returned; auditSuccess is absent if detachRole threw.
		return mapping.findForward("showNewRoles");
	}
}

/*
 * Prepares the edit page for the position named by the positionId parameter. The position is
 * loaded with its higher position, organizational unit, roles and user. It is then converted to a
 * PositionInfo, and its roles to a list of RoleIdNameList entries. The user's page size is added
 * as a string for paging the role list. DeletePositionRoleAction also calls this method to refresh
 * the same attributes after it detaches a role.
 */
package com.talrarex.struts.action;

import com.talrarex.util.PositionInfo;
import com.talrarex.util.RoleIdNameList;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action allows to edit single position.
 */
public class EditPositionAction extends Action{
	
	public static Logger log = Logger.getLogger(EditPositionAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.info("******************************EditPositionAction********************");
		
		try {
			HttpSession session = request.getSession(false);

			// The username is used only for the page-size lookup below.
			String sUserName = (String)session.getAttribute("username");
			String positionId = request.getParameter("positionId");
			
            StructureService structureService = ServiceFactory.getStructureService();
            
            // new Long(String) throws NumberFormatException for a missing or non-numeric id; the
            // catch below logs it, and the page is still returned without positionInfo.
            Position position = structureService.getPosition(new Long(positionId), new String[]{"higherPosition","organizationalUnit", "roles", "user"} );
            
            PositionInfo positionInfo = PositionInfo.convertFromPosition(position, false);
        	
			
            List<RoleIdNameList> roleIdNameAList = 
            	RoleIdNameList.convertFromRoles(position.getRoles());
            
            
            int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
        	// The page size is stored as a String, not as an int.
        	request.setAttribute("iPageSize", String.valueOf(iPageSize) );
            
            request.setAttribute("roleIdNameAList", roleIdNameAList);
            
            request.setAttribute("positionInfo", positionInfo);

		
        } catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// The same forward is returned whether loading succeeded or not.
		return mapping.findForward("showEditPosition");		
	} 
}

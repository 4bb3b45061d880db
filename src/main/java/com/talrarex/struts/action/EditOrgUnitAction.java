/*
 * Loads the organizational unit named by the orgUnitId parameter and prepares it for the edit
 * form. The unit is fetched with its director position and higher unit, converted to an
 * OrgUnitInfo and put on the request as orgUnitInfo for the showEditOrgUnit view. A request
 * without a logged-in session goes to welcome.
 */
package com.talrarex.struts.action;

import com.talrarex.util.OrgUnitInfo;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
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

public class EditOrgUnitAction  extends Action{
	
	public static Logger log = Logger.getLogger(EditOrgUnitAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.info("******************************EditOrgUnitAction********************");
		
		try 
		{
			HttpSession session = request.getSession(false);			
	        if(session!=null && 
	    		   session.getAttribute("username")!=null)
			{
	        	
	            StructureService ous = ServiceFactory.getStructureService();
	            String orgUnitId = request.getParameter("orgUnitId");
	            Long ouId = ServletUtils.readLong(orgUnitId);	
	            
	            // The string array names the associations to load along with the unit: the
	            // director position and the higher organizational unit.
	            OrganizationalUnit ou = ous.getOrganizationalUnit(ouId, new String[] {"directorPosition","higherOrganizationalUnit"});
	                          
	            OrgUnitInfo orgUnitInfo = OrgUnitInfo.convertFromOU(ou, false);
	            
	            request.setAttribute("orgUnitInfo", orgUnitInfo);
	            
			} else {
				return mapping.findForward("welcome");
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			// Unlike the list actions, this one wraps any failure in loading or converting the
			// unit in a RuntimeException and rethrows it, so the request ends with an error
			// instead of showing an empty form.
			throw new RuntimeException(e);
		}
		
		return mapping.findForward("showEditOrgUnit");
	}
}

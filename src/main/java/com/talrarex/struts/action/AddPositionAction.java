/*
 * Creates an organizational position from a submitted form. After checking that the caller holds
 * FULL "system.admin" rights, it builds a Position from the trimmed name and symbol and, by id,
 * links an optional higher position and organizational unit. It then asks the structure service to
 * validate the position. On success it persists the position, attaches any semicolon-separated
 * role ids through the role service, and sets the success message and audit attributes. Valid or
 * not, PositionsAction then runs on the same request to refill the list, and any exception is only
 * logged before "showNewPositions" is returned.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.PositionDataForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddPositionAction extends Action {

    public static Logger log = Logger.getLogger(AddPositionAction.class);
    /**
     * Fetched once per action instance and used by both execute and validate.
     */
    private StructureService structureService = ServiceFactory.getStructureService();

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        log.info("******************************AddPositionAction********************");

        try {
            // getSession(false) does not create a session; the user name is read from the existing
            // session's "username" attribute.
            HttpSession session = request.getSession(false);
            String userName = (String) session.getAttribute("username");
            // Only FULL rights allow the creation; PARTIAL or no rights leave the form unread and
            // go to the welcome forward.
            int rights = Authorization.checkRight("system.admin", userName, false, false);
            if (rights != Authorization.FULL) {
                log.info("Nie można dodać stanowiska z powodu braku uprawnień");
                return mapping.findForward("welcome");
            }

            PositionDataForm positionDataForm = (PositionDataForm) form;
            RoleService roleService = ServiceFactory.getRoleService();

            // A null name or symbol throws NullPointerException here, which the catch below logs
            // before returning "showNewPositions" without the list refresh.
            String positionName = positionDataForm.getPositionName().trim();
            String positionSymbol = positionDataForm.getPositionSymbol().trim();
            String higherPositionId = positionDataForm.getPositionHigherPosition();
            String organizationalUnitId = positionDataForm.getPositionOrganizationalUnit();
            String positionRoleIds = positionDataForm.getPositionRoles();

            // Reset to empty so the list view shows no message unless validation or the success
            // branch sets one.
            request.setAttribute("message", "");

            Position p = new Position(positionName, positionSymbol);
            // A blank id means no higher position; a non-numeric id throws NumberFormatException,
            // which the outer catch handles.
            if (!StringUtils.isBlank(higherPositionId)) {
                Long id = new Long(higherPositionId);
                p.setHigherPosition(structureService.getPosition(id));
            }
            if (!StringUtils.isBlank(organizationalUnitId)) {
                Long id = new Long(organizationalUnitId);
                p.setOrganizationalUnit(structureService.getOrganizationalUnit(id));
            }

            // validate writes its own error message and type into the request, so a false result
            // needs no further handling before the list refresh.
            boolean validationSuccess = validate(request, p);
            if (validationSuccess) {
                List<Long> roleIds = null;
                // Role ids are parsed before createPosition, so a bad entry such as "3;x" fails
                // before anything is saved. For example, "3;7" becomes [3, 7]. A trailing ";" is
                // dropped by split, but an empty middle entry as in "3;;7" throws.
                if (!StringUtils.isEmpty(positionRoleIds)) {
                	String[] positionRoleIdsTab = positionRoleIds.split(";");
                	roleIds = convertIds(positionRoleIdsTab);
                }
                // The role link and the audit parameter read p.getId() only after this call.
                structureService.createPosition(p);

                // Add attached role ids to structure.
                if (roleIds != null) {
                	roleService.addRoles(p.getId(), roleIds);
                }
                
                request.setAttribute("message", MessageHelper.getMessage("Stanowisko_zostalo_dodane") + ".");
                request.setAttribute("messageType", "success");

                request.setAttribute("auditSuccess", true);
                // For a position with id 42 this gives "positionId=42".
                request.setAttribute("auditExtraParam", "positionId="+p.getId());

                // Echoes the request parameter back to the view, null when it was not sent.
                request.setAttribute("continueAdd", request.getParameter("continueAdd"));
            }

            // The returned forward is ignored; only the request attributes that PositionsAction
            // sets are used, and the view comes from the return below.
            PositionsAction positionsAction = new PositionsAction();
            positionsAction.execute(mapping, positionDataForm, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return mapping.findForward("showNewPositions");
    }


	/**
	 * Converts each string with Long.valueOf, keeping input order and duplicates; a non-numeric
	 * entry throws NumberFormatException to the caller.
	 */
	private List<Long> convertIds(String[] positionRoleIdsTab) {
		List<Long> roleIds = new ArrayList<Long>();
    	for (String id : positionRoleIdsTab) {
    		roleIds.add(Long.valueOf(id));
    	}
		return roleIds;
	}


	/**
	 * Returns true only when validatePosition throws nothing. Each caught exception maps to a
	 * localized message with messageType "error", and every such path returns false. An
	 * EmptyPropertyException for a property other than "name" or "symbol" is only logged, so it
	 * returns false without setting a message, and the "" set by execute remains.
	 */
	public boolean validate(HttpServletRequest request, Position p) {
        try {
            structureService.validatePosition(p);
            return true;
        } catch (EmptyPropertyException e) {
        	if (e.getProperty().equals("name")) {
	            request.setAttribute("message",
						MessageHelper.getMessage("Prosze_wprowadzic_nazwe_stanowiska")
						+ ".");
	            request.setAttribute("messageType", "error");
        	} else if (e.getProperty().equals("symbol")) {
	            request.setAttribute("message",
	            			MessageHelper.getMessage("Prosze_wprowadzic_symbol_stanowiska")
	            			+ ".");
	            request.setAttribute("messageType", "error");
        	} else {
        		log.error(e.getMessage(), e);
        	}
        } catch (PositionAlreadyExistException e) {
            request.setAttribute(
            		"message",
            		MessageHelper.getMessage("Wprowadzony_symbol_stanowiska_juz_istnieje_w_systemie")
            		+ ". "
            		+ MessageHelper.getMessage("Prosze_wprowadzic_inny")
            		+ ".");
            request.setAttribute("messageType", "error");
        } catch (PositionNotFoundException e) {
            request.setAttribute(
            		"message",
            		MessageHelper.getMessage("Wprowadzone_stanowisko_nadrzedne_nie_istnieje_w_systemie")
            		+ ". "
            		+ MessageHelper.getMessage("Prosze_wprowadzic_inne")
            		+ ".");
            request.setAttribute("messageType", "error");
        }

        return false;
    }
}

/*
 * Creates an organizational unit through StructureService for users whose "system.admin" right
 * check returns FULL. Trimmed form fields become a new OrganizationalUnit. An optional higher unit
 * and an optional director position are resolved from numeric ids. The unit is validated by
 * validate(), which writes its own error messages to the request, and is created only if
 * validation passes. OrganizationalUnitsAction is then run to refresh the unit list, and the
 * request forwards to "showNewOrgUnits".
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.OrgUnitDataForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddOrgUnitAction extends Action {
    public static Logger log = Logger.getLogger(AddOrgUnitAction.class);
    /**
     * The service is obtained from ServiceFactory once per action instance and shared by execute
     * and validate.
     */
    private StructureService structureService = ServiceFactory.getStructureService();

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        log.info("******************************AddOrgUnitAction********************");

        try {
            HttpSession session = request.getSession(false);
            String userName = (String) session.getAttribute("username");
            // Any level other than Authorization.FULL sends the user to "welcome" without touching
            // the form.
            int rights = Authorization.checkRight("system.admin", userName, false, false);
            if (rights != Authorization.FULL) {
                log.info("Nie można dodać jednostki organizacyjnej z powodu braku uprawnień");
                return mapping.findForward("welcome");
            }

            OrgUnitDataForm orgUnitDataForm = (OrgUnitDataForm) form;

            String ouName = orgUnitDataForm.getOrgUnitName().trim();
            String ouSymbol = orgUnitDataForm.getOrgUnitSymbol().trim();
            String directorPositionId = orgUnitDataForm.getOrgUnitDirector().trim();
            String higherOuId = orgUnitDataForm.getOrgUnitHigherOrgUnit().trim();

            OrganizationalUnit ou = new OrganizationalUnit(ouName, ouSymbol);
            // A blank id means the unit has no higher unit, or no director. A non-blank but
            // non-numeric id makes new Long throw, and the outer catch then logs it and skips both
            // creation and the list refresh.
            if (!StringUtils.isBlank(higherOuId)) {
                Long id = new Long(higherOuId);
                ou.setHigherOrganizationalUnit(structureService.getOrganizationalUnit(id));
            }
            if (!StringUtils.isBlank(directorPositionId)) {
                Long id = new Long(directorPositionId);
                ou.setDirectorPosition(structureService.getPosition(id));
            }

            // On failure, validate has already set the message and messageType attributes, so no
            // extra error handling is needed here.
            boolean validationSuccess = validate(request, ou);
            if (validationSuccess) {
                structureService.createOrganizationalUnit(ou);
                log.info("Dodano jednostke organizacyjna o id: " + ou.getId());
                request.setAttribute("message", MessageHelper.getMessage("Dodano_jednostke_organizacyjna"));
                request.setAttribute("messageType", "success");

                request.setAttribute("auditSuccess", true);
                // The audit parameter carries the unit id read after creation, for example
                // "orgUnitId=12".
                request.setAttribute("auditExtraParam", "orgUnitId="+ou.getId());

                request.setAttribute("continueAdd", request.getParameter("continueAdd"));
            }

            // Refresh the list of organizational units.
            OrganizationalUnitsAction oua = new OrganizationalUnitsAction();
            oua.execute(mapping, orgUnitDataForm, request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return mapping.findForward("showNewOrgUnits");
    }

    /**
     * Returns true only when validateOrganizationalUnit throws nothing. A duplicate symbol and an
     * empty "name" or "symbol" each set a specific error message. An EmptyPropertyException for
     * any other property is only logged, so false is returned with no message on the request.
     * Exception types not caught here propagate to execute's catch.
     */
    public boolean validate(HttpServletRequest request, OrganizationalUnit ou) {
        try {
            structureService.validateOrganizationalUnit(ou);
            return true;
        } catch (OrganizationalUnitAlreadyExistException e) {
            request.setAttribute("message",
					MessageHelper.getMessage("Wprowadzony_symbol_jednostki_organizacyjnej_juz_istnieje_w_systemie")
					+ ". "
					+ MessageHelper.getMessage("Prosze_wprowadzic_inny")
					+ ".");
            request.setAttribute("messageType", "error");
        } catch (EmptyPropertyException e) {
        	if (e.getProperty().equals("name")) {
	            request.setAttribute("message",
				            MessageHelper.getMessage("Prosze_wprowadzic_nazwe_jednostki_organizacyjnej")
							+ ".");
	            request.setAttribute("messageType", "error");
        	} else if (e.getProperty().equals("symbol")) {
	            request.setAttribute("message", MessageHelper.getMessage("Prosze_wprowadzic_symbol_jednostki_organizacyjnej")
						+ ".");
	            request.setAttribute("messageType", "error");
        	} else {
        		log.error(e.getMessage(), e);
        	}
        }

        return false;
    }

}

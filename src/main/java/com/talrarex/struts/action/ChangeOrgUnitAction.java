/*
 * Updates an organizational unit from a submitted form. It loads the unit along with its higher
 * unit and director position, and records audit parameters that pair each old value with the new
 * one. It then applies the new name and symbol, the higher unit and the director, clearing a link
 * when its id reads as null. The unit is checked with AddOrgUnitAction's validate before the
 * update is saved. An exception sets an error message and a failed audit. In all cases
 * OrganizationalUnitsAction runs next, and its forward is returned.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.OrgUnitDataForm;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.ServletUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeOrgUnitAction extends Action {
	public static Logger log = Logger.getLogger(ChangeOrgUnitAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.info("******************************ChangeOrgUnitAction********************");

		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_ORG_UNIT);
		try {
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			OrgUnitDataForm orgUnitDataForm = (OrgUnitDataForm) form;
			String orgUnitId = orgUnitDataForm.getOrgUnitId();
			String orgUnitName = orgUnitDataForm.getOrgUnitName();
			String orgUnitSymbol = orgUnitDataForm.getOrgUnitSymbol();
			String orgUnitDirector = orgUnitDataForm.getOrgUnitDirector();
			String orgUnitDirectorName = orgUnitDataForm.getOrgUnitDirectorName();
			String orgUnitHigherOrgUnit = orgUnitDataForm.getOrgUnitHigherOrgUnit();
			String orgUnitHigherOrgUnitName = orgUnitDataForm.getOrgUnitHigherOrgUnitName();
			
			// A null result for the higher unit or director id clears that link below rather than
			// leaving the old one.
			Long ouId = ServletUtils.readLong(orgUnitId);
			Long houId = ServletUtils.readLong(orgUnitHigherOrgUnit);
			Long dId = ServletUtils.readLong(orgUnitDirector);
			
			StructureService ous = ServiceFactory.getStructureService();
			// The extra names are passed to the service alongside the unit id, and the old higher
			// unit and director read below come from this object.
			OrganizationalUnit ou = ous.getOrganizationalUnit(ouId, "higherOrganizationalUnit", "directorPosition");

			params.put("orgUnitId", orgUnitId);
			// Old and new are joined with " > ", for example "Sales > Sales Department".
			params.put("orgUnitName", ou.getName()+" > "+orgUnitName);
			params.put("orgUnitSymbol", ou.getSymbol()+" > "+orgUnitSymbol);
			String oldOrgUnitHigherOrgUnitName=(ou.getHigherOrganizationalUnit()!=null)?(ou.getHigherOrganizationalUnit().getSymbol()+" - "+ou.getHigherOrganizationalUnit().getName()):"";
			params.put("orgUnitHigherOrgUnit", oldOrgUnitHigherOrgUnitName+" > "+orgUnitHigherOrgUnitName);
			String oldOrgUnitDirectorName = (ou.getDirectorPosition()!=null)?(ou.getDirectorPosition().getSymbol()+" - "+ou.getDirectorPosition().getName()):"";
			// Unlike the other entries, the director pair is separated by ";". The new side is the
			// display name from the form, not a value looked up by id.
			params.put("orgUnitDirector", oldOrgUnitDirectorName +";"+orgUnitDirectorName);
			builder.params(params);
			
			ou.setName(orgUnitName);
			ou.setSymbol(orgUnitSymbol);
			if (houId!=null) {
				ou.setHigherOrganizationalUnit(ous.getOrganizationalUnit(houId));
			} else {
				ou.setHigherOrganizationalUnit(null);
			}
			if(dId!=null) {
				ou.setDirectorPosition(ous.getPosition(dId));
			} else {
				ou.setDirectorPosition(null);
			}
			
			// When validate returns false, the unit is not saved and no audit attribute or success
			// message is set here.
			AddOrgUnitAction aoua=new AddOrgUnitAction();
			if (aoua.validate(request, ou)) {
				ous.updateOrganizationalUnit(ou);
				request.setAttribute("audit", builder.buildSuccess());
				request.setAttribute("message", MessageHelper.getMessage("Dane_jednostki_zostaly_zmienione"));
				request.setAttribute("messageType", "success");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			request.setAttribute("message", e.getMessage());
			request.setAttribute("messageType", "error");
			request.setAttribute("audit", builder.buildFailure());
		} 
		
		// Reached after success, validation failure and exception alike, so the list page is
		// always rebuilt on the same request.
		OrganizationalUnitsAction organizationalUnitsAction = new OrganizationalUnitsAction();
		return organizationalUnitsAction.execute(mapping, form, request, response);
	}
}

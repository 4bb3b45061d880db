/*
 * Applies an edit of one position submitted through PositionDataForm, in one of two ways chosen by
 * the request's "roleId" parameter. With a role id, the role is attached to the position,
 * EditPositionAction refills the request and the response goes to the "showNewRoles" forward.
 * Without it, the trimmed name and symbol are validated through AddPositionAction and, when
 * accepted, saved with the organizational unit and higher position. Both paths build an audit
 * record whose params pair the stored value with the submitted one. Every outcome except the role
 * path, exceptions included, ends by delegating to PositionsAction.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.PositionDataForm;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangePositionAction extends Action {

    public static Logger log = Logger.getLogger(ChangePositionAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        log.info("******************************ChangePositionAction*********************");
        // The builder starts as a position-update audit and is switched only on the role path, and
        // the catch block records a failure with whichever type was set by then.
        AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_POSITION);
        
        try {
        	
            PositionDataForm positionDataForm = (PositionDataForm) form;
            RoleService roleService = ServiceFactory.getRoleService();
            
            String positionId = positionDataForm.getPositionId();
            String positionName = StringUtils.trim(positionDataForm.getPositionName());
            String positionSymbol = StringUtils.trim(positionDataForm.getPositionSymbol());
            String positionHigherPositionId = positionDataForm.getPositionHigherPosition();
            String positionOrganizationalUnitId = positionDataForm.getPositionOrganizationalUnit();
            String positionHigherPositionName = positionDataForm.getPositionHigherPositionName();
            String positionOrganizationalUnitName = positionDataForm.getPositionOrganizationalUnitName();
            String newRoleId = request.getParameter("roleId");
            
            // Blank ids become null, which below means no new role, no unit or no higher position.
            Long roleId= readLong(newRoleId);
            Long ouId = readLong(positionOrganizationalUnitId);
            Long hpId = readLong(positionHigherPositionId);
            
            StructureService ps = ServiceFactory.getStructureService();
            // positionId is not checked for blank, so a null or non-numeric value throws
            // NumberFormatException and nothing is updated.
            long pId = new Long(positionId);

            Map<String, Object> params = new LinkedHashMap<String, Object>();
            
            // The position is read before any setter runs, so the params below describe it as
            // stored.
            Position position = ps.getPosition(pId, 
            		"user", "organizationalUnit", "higherPosition");
            
            params.put("positionId", positionId);
			// Each entry joins the old and new values, e.g. stored "Clerk" and submitted "Senior
			// clerk" give "Clerk;Senior clerk". The symbol uses " > " as its separator instead.
			params.put("positionName", position.getName()+";"+positionName);
			params.put("positionSymbol", position.getSymbol()+" > "+positionSymbol);
			// A missing related object contributes an empty string, so a position without a higher
			// position gives ";" followed by the submitted name.
			String higherPositionName = (position.getHigherPosition()!=null)?(position.getHigherPosition().getSymbol()+" - "+position.getHigherPosition().getName()):"";
			params.put("positionHigherPosition", higherPositionName+";"+positionHigherPositionName);
			String ouPositionName = (position.getOrganizationalUnit()!=null)?(position.getOrganizationalUnit().getSymbol()+" - "+position.getOrganizationalUnit().getName()):"";
			params.put("positionOrganizationalUnit", ouPositionName+";"+positionOrganizationalUnitName);
            
            // check if we have set any new role
            if (roleId != null) {
                // Returning from this branch skips the name, symbol, unit and higher-position
                // changes and the PositionsAction call at the end.
                roleService.addRole(position.getId(), roleId);
                EditPositionAction epa = new EditPositionAction();
                epa.execute(mapping, positionDataForm, request, response);
            	builder.type(AuditTypes.AUDIT_ADD_ROLE_TO_POSITION);
            	params.put("roleId", roleId);
            	params.put("positionId", positionId);
            	builder.params(params);
                request.setAttribute("audit", builder.buildSuccess());
                return mapping.findForward("showNewRoles");
            } else {
//         		Validate and update the position.
            	AddPositionAction apa = new AddPositionAction();
            	position.setName(positionName);
                position.setSymbol(positionSymbol);
                // validate receives the position itself, so the name and symbol are set before the
                // call. On false nothing is saved and no audit is set, but the request still ends
                // in PositionsAction.
                boolean suc = apa.validate(request, position);
                if (suc) {
                    position.setName(positionName);
                    position.setSymbol(positionSymbol);

                    // A blank unit or higher-position field clears the link rather than keeping
                    // the old one.
                    if (ouId==null) {
                        position.setOrganizationalUnit(null);
                    } else {
                        position.setOrganizationalUnit(ps.getOrganizationalUnit(ouId));
                    }
                    
                    if (hpId==null) {
                        position.setHigherPosition(null);
                    } else {
                        position.setHigherPosition(ps.getPosition(hpId));
                    }
                    ps.updatePosition(position);
                    request.setAttribute("message", MessageHelper.getMessage("Zmiany_zostaly_zapisane_pomyslnie"));
                    request.setAttribute("messageType", "success");
                    builder.params(params);
                    request.setAttribute("audit", builder.buildSuccess());
                }
            }
        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        	request.setAttribute("audit", builder.buildFailure());
        }
        
        PositionsAction positionsAction = new PositionsAction();
        return positionsAction.execute(mapping, form, request, response);
    }

    /**
     * Returns null for null, empty or whitespace input and otherwise parses the text, so "42"
     * gives 42L. Parsing does not trim, so " 42" throws NumberFormatException.
     */
    private Long readLong(String str) {
    	if (StringUtils.isNotBlank(str)) {
    		return new Long(str);
    	}
    	return null;
    }
}

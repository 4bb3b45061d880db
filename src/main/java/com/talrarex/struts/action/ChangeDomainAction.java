/*
 * Handles a Struts request that edits an LDAP domain entry. It checks for a logged-in session,
 * loads the stored domain, and records old > new values for the audit. If the form's selected
 * fields validate, it builds a replacement DomainTable and saves it through DBManagement. Success,
 * validation failure and any exception each set an audit record and a message, then the domain
 * list is reloaded and the request forwards to showNewDomains; a missing session forwards to
 * disconnect instead.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.struts.action.util.DesEncrypter;
import com.talrarex.struts.form.DomainForm;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeDomainAction extends Action
{

	public static Logger log = Logger.getLogger(ChangeDomainAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		DomainForm domainForm = (DomainForm) form;

		HttpSession session = request.getSession(false);

		// The login check comes before any database access, so a session without a username never
		// reaches getDomain.
		if (session == null || session.getAttribute("username") == null)
		{
			return mapping.findForward("disconnect");
		}

		DBManagement				dbm				= new DBManagement();

		String domainId = domainForm.getDomainId();

		DomainTable domainTable = dbm.getDomain(domainId);

		String message = "";
		String messageType = "";

		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_LDAP_SERVER);
		Map<String, Object> params = new HashMap<String, Object>();

		// Any exception here, for example a port string that new Long cannot parse, is logged and
		// turned into a failure audit and the general error message rather than propagating.
		try
		{
			// Null stored values show as empty through ensureAuditParamNotNull, and the password
			// is not among the audited fields.
			params.put("domainId", domainForm.getDomainId());
			params.put("domainName", this.ensureAuditParamNotNull(domainTable.getDomainName()) + " > " + domainForm.getDomainName());
			String oldDomainServer = domainTable.getDomainName() != null ? domainTable.getDomainName() : "";
			params.put("domainServer", this.ensureAuditParamNotNull(domainTable.getDomainServerAdres()) + " > " + domainForm.getDomainServer());
			params.put("domainServerPort", this.ensureAuditParamNotNull(domainTable.getDomainServerPort()) + " > " + domainForm.getDomainServerPort());
			params.put("domainUser", this.ensureAuditParamNotNull(domainTable.getDomainUser()) + " > " + domainForm.getDomainUser());
			params.put("domainBaseSearch", this.ensureAuditParamNotNull(domainTable.getDomainBaseSearch()) + " > " + domainForm.getDomainBaseSearch());
			params.put("usernameTemplate", this.ensureAuditParamNotNull(domainTable.getUsernameTemplate()) + " > " + domainForm.getUsernameTemplate());
			params.put("domainSpnego", this.ensureAuditParamNotNull(domainTable.getDomainSpnego()) + " > " + domainForm.getDomainSpnego());
			builder.params(params);

			if(domainForm.validateSelectedFields()) {
				// Arguments are evaluated before the assignment, so getDomainPassword still
				// receives the domain loaded from the database, not the new object.
				domainTable = new DomainTable(domainForm.getDomainId(),
						domainForm.getDomainName(),
						domainForm.getDomainServer(),
						new Long(domainForm.getDomainServerPort()),
						domainForm.getDomainUser(),
						this.getDomainPassword(domainForm, domainTable),
						domainForm.getDomainBaseSearch(),
						domainForm.getUsernameTemplate(),
						domainForm.getDomainSpnego());
				// The attribute mappings and the SSL flag are not constructor arguments, so each
				// is copied from the form with a setter before saving.
				domainTable.setUsernameMapping(domainForm.getUsernameMapping());
				domainTable.setFirstnameMapping(domainForm.getFirstnameMapping());
				domainTable.setLastnameMapping(domainForm.getLastnameMapping());
				domainTable.setEmailMapping(domainForm.getEmailMapping());
				domainTable.setMemberMapping(domainForm.getMemberMapping());
				domainTable.setMemberOfMapping(domainForm.getMemberOfMapping());
				domainTable.setUserAttributeMapping(domainForm
						.getUserAttributeMapping());
				domainTable.setGroupAttributeMapping(domainForm
						.getGroupAttributeMapping());
				domainTable.setNumberMapping(domainForm.getNumberMapping());
				domainTable.setLdapOverSsl(domainForm.getLdapOverSsl());
				dbm.changeDomain(domainTable);
				request.setAttribute("audit", builder.buildSuccess());
				message = MessageHelper.getMessage("ldapChange.success");
				messageType = "success";
			} else {
				request.setAttribute("audit", builder.buildFailure());
				message = MessageHelper.getMessage("ldapChange.error.general") + " " + MessageHelper.getMessage("ldapChange.error.incorrectValues");
				messageType = "error";
			}

		}
		catch (Exception e)
		{
			log.error("Błąd podczas edycji serwera LDAP:", e);
			request.setAttribute("audit", builder.buildFailure());
			message = MessageHelper.getMessage("ldapChange.error.general");
			messageType = "error";
		}

		request.setAttribute("message", message);
		request.setAttribute("messageType", messageType);

		// Runs on every path except disconnect, so showNewDomains always has alDomains.
		ArrayList alDomains = dbm.GetAllDomains();
		request.setAttribute("alDomains", alDomains);

		return mapping.findForward("showNewDomains");
	}

	/**
	 * If auditParam is null return empty string, otherwise return param.toString()
	 */
	private String ensureAuditParamNotNull(Object auditParam){
		return auditParam != null ? auditParam.toString() : "";
	}

	/**
	 * A null or whitespace-only password field, e.g. "  ", keeps the stored value unchanged;
	 * anything else is encrypted with DesEncrypter before it goes into the new DomainTable.
	 */
	private String getDomainPassword(DomainForm domainForm, DomainTable domainTable)
	{
		String sDomainPassword = domainForm.getDomainUserPassword();
		if (sDomainPassword == null || sDomainPassword.trim().equals(""))
		{
			sDomainPassword = domainTable.getDomainUserPassword();
		}
		else
		{
			DesEncrypter	d	= new DesEncrypter();
			sDomainPassword 	= d.encrypt(sDomainPassword);
		}
		return sDomainPassword;
	}
}

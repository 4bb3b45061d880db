/*
 * Handles a POST to users/ldap/import that imports users from an LDAP domain in a single call to
 * LDAPManager.addUsersFromLdap. The domain is resolved from the DTO first because its name goes
 * into the audit parameters. After that the administration rights are asserted, the group list is
 * chosen and the import runs. Every outcome after the rights check is stored as an audit on the
 * request and returned as a RestResult, so import errors reach the client as success false rather
 * than as thrown exceptions.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.google.common.collect.ImmutableMap;
import com.talrarex.ldap.LDAPManager;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("users/ldap")
public class LdapUserController {

	private static final Logger log = LoggerFactory.getLogger(LdapUserController.class);
	@Autowired
	private DomainService domainService;
	@Autowired
	private UserService userService;
	@Autowired
	private AuthorizationHelper authorizationHelper;

	@ResponseBody
	@RequestMapping(value = "import", method = RequestMethod.POST)
	public RestResult importUsersFromLdap(HttpServletRequest request, @RequestBody ImportLdapUsersDto importLdapUsersDto) {
		// A missing domain id fails here with an IllegalArgumentException, before any audit
		// builder exists.
		Assert.notNull(importLdapUsersDto.getDomainId());
		final Domain domain = domainService.getDomain(importLdapUsersDto.getDomainId());

		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_IMPORT_USER_FROM_LDAP)
											   .params(ImmutableMap.of("domainName", domain.getDomainName()));

		authorizationHelper.assertFullAdministrationRights(
				() -> request.setAttribute("audit", builder.buildFailure())
		);

		// Example: defaultGroupNames ["Sales","IT"] gives "Sales;IT", while null or [] keeps the
		// localized default name as the single group.
		String groupNames = MessageHelper.getMessage("Uzytkownicy_domenowi");
		if (importLdapUsersDto.getDefaultGroupNames() != null && importLdapUsersDto.getDefaultGroupNames().size() > 0) {
			groupNames = String.join(";", importLdapUsersDto.getDefaultGroupNames());
		}
		try {
			LDAPManager.addUsersFromLdap(
					domain.getDomainName(),
					importLdapUsersDto.getDnPath(),
					importLdapUsersDto.getImportFilter(),
					groupNames,
					importLdapUsersDto.isAddToDefaultGroup(),
					importLdapUsersDto.isAddToLdapGroup(),
					importLdapUsersDto.isCreateNotExistingGroups(),
					false,
					"admin",
					""
			);

			request.setAttribute("audit", builder.buildSuccess());
			return new RestResult(true, MessageHelper.getMessage("ldapImport.admin.success"));
		} catch (TooManyUsersException ex) {
			request.setAttribute("audit", builder.buildFailure());
			log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej " + LicenseAccessor.getInstance().getMaxUsers());
			return new RestResult(false, MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej") + " " + LicenseAccessor.getInstance().getMaxUsers() + ".");
		} catch (Exception ex) {
			request.setAttribute("audit", builder.buildFailure());
			log.error(ex.getMessage(), ex);
			return new RestResult(false, MessageHelper.getMessage("ldapImport.admin.error"));
		}
	}

}

/*
 * Turns a Role into the DTO the JSON API returns, either with its stored name or with the name
 * translated for the current locale.
 */
package com.valdador.pwfl.web.dto.administration;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.administration.structure.Role;

import org.springframework.context.i18n.LocaleContextHolder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A role (process participant) for the JSON API.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoleDto {

	private Long id;
	private String roleId;
	private String roleName;
	private String packageId;
	private String processDefId;

	/**
	 * Copies the database id as well as the participant identity made of role id, package id and
	 * process definition id.
	 */
	public static RoleDto fromDomain(Role role) {
		return RoleDto.builder()
				.id(role.getId())
				.roleId(role.getRoleId())
				.roleName(role.getRoleName())
				.packageId(role.getPackageId())
				.processDefId(role.getProcessDefId())
				.build();
	}

	// The role name is the participant's XPDL translation in the current locale, when there is one
	public static RoleDto translatedFromDomain(Role role) {
		RoleDto dto = fromDomain(role);
		// A role tied to a process definition is looked up under the process-level participant
		// key; one without a process definition uses the package-level key.
		String keyText = role.getProcessDefId() != null
				? XpdlKey.forPackage(role.getPackageId()).forProcess(role.getProcessDefId()).forParticipant(role.getRoleId()).getKey()
				: XpdlKey.forPackage(role.getPackageId()).forParticipant(role.getRoleId()).getKey();
		String translated = new I18Nxpdl(LocaleContextHolder.getLocale()).getString(keyText);
		// A lookup that returns null or the key text itself counts as no translation, and the
		// stored role name stays.
		if (translated != null && !translated.equals(keyText)) {
			dto.setRoleName(translated);
		}
		return dto;
	}
}

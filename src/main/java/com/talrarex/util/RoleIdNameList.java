package com.talrarex.util;

import com.valdador.pwfl.administration.structure.Role;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * A role as the Struts role lists show it, with the package and process it belongs to and a link cell that the
 * pickers fill.
 */
@Getter
@Setter
public class RoleIdNameList {

	private Long id;
	private String roleId;
	private String roleName;
	private String packageName;
	private String processName;
	private String link;

	public static RoleIdNameList convertFromRole(Role role) {
		RoleIdNameList item = new RoleIdNameList();
		item.setId(role.getId());
		item.setRoleId(role.getRoleId());
		item.setRoleName(role.getRoleName());
		item.setPackageName(role.getPackageId());
		item.setProcessName(role.getProcessDefId());
		return item;
	}

	// Ordered by role name
	public static List<RoleIdNameList> convertFromRoles(Collection<Role> roles) {
		return roles.stream()
				.map(RoleIdNameList::convertFromRole)
				.sorted(Comparator.comparing(item -> StringUtils.defaultString(item.getRoleName())))
				.collect(Collectors.toList());
	}
}

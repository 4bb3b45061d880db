package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.structure.Role;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A role that a user holds through a position, as shown in the user mappings. Two DTOs of the same role are equal,
 * so a role reached through two positions is listed once.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MappingRoleDto {

	private String roleId;
	private String roleName;
	private String packageId;
	private String processDefId;

	public static MappingRoleDto fromEntity(Role role) {
		return MappingRoleDto.builder()
				.roleId(role.getRoleId())
				.roleName(role.getRoleName())
				.packageId(role.getPackageId())
				.processDefId(role.getProcessDefId())
				.build();
	}
}

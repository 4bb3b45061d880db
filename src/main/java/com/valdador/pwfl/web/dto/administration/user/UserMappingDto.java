/*
 * Mutable holder pairing a user's identity fields with the positions, organizational units, groups
 * and roles assigned to them, built or filled field by field.
 */
package com.valdador.pwfl.web.dto.administration.user;

import com.valdador.pwfl.web.dto.administration.GroupDto;
import com.valdador.pwfl.web.dto.administration.MappingRoleDto;
import com.valdador.pwfl.web.dto.administration.structure.organizationalUnit.OrganizationalUnitDto;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserMappingDto {
	private Long objectId;
	private String userName;
	private String firstName;
	private String lastName;
	private List<PositionDto> positions;
	private List<OrganizationalUnitDto> organizationalUnits;
	private List<GroupDto> groups;
	/**
	 * Roles are held as a Set, so duplicates collapse according to MappingRoleDto equality, unlike
	 * the List-typed associations above.
	 */
	private Set<MappingRoleDto> roles;
}

package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.SortDirection;

import java.util.List;

/**
 * Roles (process participants) and their attachment to positions.
 */
public interface RoleService {

	Role getRole(Long id);

	// The role of the participant; it is created on first use
	Role getRole(String packageId, String processDefId, String roleId);

	List<Role> getRolesForPosition(Long positionId, String sortBy, SortDirection sortDirection);

	void addRole(Long positionId, Long roleId);

	void addRoles(Long positionId, List<Long> roleIds);

	void detachRole(Long positionId, Long roleId);

	void detachAllRoles(Long positionId);
}

package com.valdador.pwfl.administration.structure.role;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names one role (process participant) in a request for its users: the package, the process definition and the
 * participant's id.
 */
@Data
@NoArgsConstructor
public class RoleFilter {

	private String packageId;
	private String processDefId;
	private String roleId;
}

package com.valdador.pwfl.administration.structure;

import java.util.List;

public interface RoleFinder {

	List<Role> getAll();

	// Blank arguments are ignored; the name matches case-insensitively anywhere
	List<Role> findRoles(String name, String packageId, String processDefId);
}

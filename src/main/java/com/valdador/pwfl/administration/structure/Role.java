/*
 * Maps a process participant to a row of pm_roles with a generated id. Equality and hash code use
 * only packageId, processDefId and roleId. A role is therefore equal to another row for the same
 * participant even when the id or name differs, and an unsaved role can equal a stored one.
 */
package com.valdador.pwfl.administration.structure;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A participant (role) of a process definition: package, process and the participant's id in the XPDL.
 */
@Entity
@Table(name = "pm_roles")
@Getter
@Setter
@NoArgsConstructor
public class Role {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "package_id")
	private String packageId;

	@Column(name = "process_def_id")
	private String processDefId;

	@Column(name = "role_id", nullable = false)
	private String roleId;

	@Column(name = "role_name")
	private String roleName;

	/**
	 * RoleServiceImpl uses this constructor when it creates a missing role, passing the roleId as
	 * the name.
	 */
	public Role(String packageId, String processDefId, String roleId, String roleName) {
		this.packageId = packageId;
		this.processDefId = processDefId;
		this.roleId = roleId;
		this.roleName = roleName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Role)) {
			return false;
		}
		Role other = (Role) o;
		// Objects.equals treats two nulls as equal, so roles whose package and process ids are
		// both null match on roleId alone.
		return Objects.equals(packageId, other.getPackageId()) && Objects.equals(processDefId, other.getProcessDefId())
				&& Objects.equals(roleId, other.getRoleId());
	}

	@Override
	public int hashCode() {
		return Objects.hash(packageId, processDefId, roleId);
	}
}

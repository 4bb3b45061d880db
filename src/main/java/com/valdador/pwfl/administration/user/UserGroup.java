/*
 * Hibernate entity for a group stored in grouptable. It is the inverse side of the membership
 * (mappedBy groups), so only changes to User.groups are written to groupuser, and adding users to
 * this set stores nothing. Equality and hash code rest on the name alone.
 */
package com.valdador.pwfl.administration.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A group of users: the workflow engine's table grouptable; the members are in groupuser (owned by User.groups).
 */
@Entity
@Table(name = "grouptable")
public class UserGroup {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "objectid")
	private Long objectId;

	/**
	 * The name is unique and non-null in the column, and equals treats it as the group's identity.
	 */
	@Column(name = "name", nullable = false, unique = true)
	private String name;

	@Column(name = "description")
	private String description;

	/**
	 * JsonIgnore keeps the lazily loaded member set out of JSON output.
	 */
	@JsonIgnore
	@ManyToMany(mappedBy = "groups", fetch = FetchType.LAZY)
	private Set<User> users = new HashSet<>();

	public UserGroup() {
	}

	public UserGroup(String name) {
		this.name = name;
	}

	public UserGroup(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserGroup)) {
			return false;
		}
		// Two groups with the same name are equal even with different objectIds, and two unnamed
		// groups are equal; renaming a group that sits in a HashSet changes its hash code, so it
		// should be removed and re-added around the change.
		return Objects.equals(name, ((UserGroup) o).getName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		// Returns the name, which may be null.
		return name;
	}
}

/*
 * Maps a user row in the table usertable. Lazy group memberships come through the join table
 * groupuser, and positions are owned by Position.user. Identity rests on the user name: equals,
 * hashCode and toString all use it, so two instances with the same name are equal even with
 * different or unset object ids. Several optional flags are read as defaults when the column is
 * null, and getFullName falls back to the user name.
 */
package com.valdador.pwfl.administration.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.administration.structure.Position;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A user of the system. The row lives in the workflow engine's table usertable, which the engine fills with
 * userid, names, password and email; the other columns belong to the program and may stay null.
 */
@Entity
@Table(name = "usertable")
public class User {

	/**
	 * The database fills the objectid column on insert, so the value is null for a new user.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "objectid")
	private Long objectId;

	/**
	 * The userid column holds the login name, which is required and unique.
	 */
	@Column(name = "userid", nullable = false, unique = true)
	private String userName;

	@Column(name = "firstname")
	private String firstName;

	@Column(name = "lastname")
	private String lastName;

	/**
	 * The password is never written to JSON.
	 */
	@JsonIgnore
	@Column(name = "password")
	private String password;

	@Column(name = "email")
	private String email;

	// null (a row the engine just created) counts as active
	@Column(name = "active", columnDefinition = "boolean default true")
	private Boolean active;

	@Column(name = "number")
	private String number;

	@Column(name = "waitingforpasswordassign")
	private Boolean waitingForPasswordAssign;

	@Column(name = "onlyssologin")
	private Boolean onlySsoLogin;

	@Column(name = "language")
	private String language;

	/**
	 * Group membership is stored in groupuser. Its userid column points to this user's primary
	 * key, objectid. The set is loaded lazily and left out of JSON.
	 */
	@JsonIgnore
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "groupuser", joinColumns = @JoinColumn(name = "userid"), inverseJoinColumns = @JoinColumn(name = "groupid"))
	private Set<UserGroup> groups = new HashSet<>();

	/**
	 * The owning side is Position.user, so adding to this set alone does not change the database.
	 */
	@JsonIgnore
	@OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
	private Set<Position> positions = new HashSet<>();

	public User() {
	}

	public User(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	// "First Last", or the user name when both names are empty
	@JsonIgnore
	public String getFullName() {
		// With firstName "Ann" and lastName null the result is "Ann". With both names null the
		// trimmed value is "", so the user name is returned.
		String fullName = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
		return fullName.isEmpty() ? userName : fullName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean isActive() {
		// A null column is read as active.
		return active == null ? Boolean.TRUE : active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * A null column reads as false.
	 */
	public boolean isWaitingForPasswordAssign() {
		return Boolean.TRUE.equals(waitingForPasswordAssign);
	}

	public void setWaitingForPasswordAssign(boolean waitingForPasswordAssign) {
		this.waitingForPasswordAssign = waitingForPasswordAssign;
	}

	/**
	 * A null column reads as false.
	 */
	public boolean isOnlySsoLogin() {
		return Boolean.TRUE.equals(onlySsoLogin);
	}

	public void setOnlySsoLogin(boolean onlySsoLogin) {
		this.onlySsoLogin = onlySsoLogin;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Set<UserGroup> getGroups() {
		return groups;
	}

	public void setGroups(Set<UserGroup> groups) {
		this.groups = groups;
	}

	// Adds a group by name (a detached UserGroup holding only the name)
	public void addGroup(String groupName) {
		// This guards against setGroups(null) having cleared the set.
		if (groups == null) {
			groups = new HashSet<>();
		}
		// The added group carries only its name and is not loaded from the database.
		groups.add(new UserGroup(groupName));
	}

	public Set<Position> getPositions() {
		return positions;
	}

	public void setPositions(Set<Position> positions) {
		this.positions = positions;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof User)) {
			return false;
		}
		// Only the user name is compared. The object id, names and other fields play no part.
		return Objects.equals(userName, ((User) o).getUserName());
	}

	@Override
	public int hashCode() {
		// The hash matches equals and does not change when the database assigns objectId.
		return Objects.hashCode(userName);
	}

	@Override
	public String toString() {
		return userName;
	}
}

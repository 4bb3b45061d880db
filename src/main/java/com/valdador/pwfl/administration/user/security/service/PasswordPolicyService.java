/*
 * Reads and writes the password policy tables through the transaction-bound Hibernate session:
 * administrator-defined profiles, group assignments of defined and built-in profiles, and the
 * global profile. Each assign method deletes what it replaces before saving, so a call leaves one
 * assignment for the group or one global row. PasswordPolicyResolverService reads getGlobalProfile
 * as its fallback.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Password policy profiles and their assignment to groups and to everyone (global profile). A
 * group has at most one assignment, built-in or administrator-defined.
 */
@Service
@Transactional
public class PasswordPolicyService {

	@Autowired
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	public UserPasswordPolicyProfile get(Long id) {
		// A null id returns null without a query, which PasswordPolicyProfile.getName turns into a
		// null name.
		return id == null ? null : session().get(UserPasswordPolicyProfile.class, id);
	}

	public GlobalPasswordPolicyProfile getGlobalProfile() {
		// Ordering by id and taking one row returns the row with the lowest id if several exist,
		// and null when the table is empty.
		return session().createQuery("from GlobalPasswordPolicyProfile order by id", GlobalPasswordPolicyProfile.class)
				.setMaxResults(1).uniqueResult();
	}

	public List<UserPasswordPolicyProfileAssignment> getAllUserAssignments() {
		return session().createQuery("from UserPasswordPolicyProfileAssignment", UserPasswordPolicyProfileAssignment.class).list();
	}

	public List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments() {
		return session().createQuery("from DefaultPasswordPolicyProfileAssignment", DefaultPasswordPolicyProfileAssignment.class).list();
	}

	public void removeProfileForGroup(Long groupId) {
		// Both kinds are deleted, so a group switching between a built-in and a defined profile
		// keeps no stale row; these bulk HQL deletes bypass the session cache.
		session().createQuery("delete from UserPasswordPolicyProfileAssignment a where a.group.objectId = :groupId")
				.setParameter("groupId", groupId).executeUpdate();
		session().createQuery("delete from DefaultPasswordPolicyProfileAssignment a where a.group.objectId = :groupId")
				.setParameter("groupId", groupId).executeUpdate();
	}

	public void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile profile) {
		// Deleting first keeps the save from clashing with the unique groupid column of an
		// existing row.
		removeProfileForGroup(groupId);
		DefaultPasswordPolicyProfileAssignment assignment = new DefaultPasswordPolicyProfileAssignment();
		// load returns a proxy without querying, so an unknown group id is not detected at this
		// point.
		assignment.setGroup(session().load(UserGroup.class, groupId));
		assignment.setDefaultProfile(profile);
		session().save(assignment);
	}

	public void assignUserProfileForGroup(Long groupId, Long profileId) {
		// The profile is checked before anything is deleted, so an unknown id leaves the group's
		// current assignment in place.
		UserPasswordPolicyProfile profile = get(profileId);
		if (profile == null) {
			throw new IllegalArgumentException("No password profile with id " + profileId);
		}
		removeProfileForGroup(groupId);
		UserPasswordPolicyProfileAssignment assignment = new UserPasswordPolicyProfileAssignment();
		assignment.setGroup(session().load(UserGroup.class, groupId));
		assignment.setUserProfile(profile);
		session().save(assignment);
	}

	public void removeGlobalProfile() {
		session().createQuery("delete from GlobalPasswordPolicyProfile").executeUpdate();
	}

	// Exactly one of the two is given.
	public void assignGlobalProfile(DefaultPasswordPolicyProfile defaultProfile, UserPasswordPolicyProfile userProfile) {
		// Comparing the two null tests rejects both null and both set; only exactly one given
		// passes.
		if ((defaultProfile == null) == (userProfile == null)) {
			throw new IllegalArgumentException("Either a built-in or a defined profile must be given");
		}
		// Every global row is deleted first, so after the save the table holds only this one.
		removeGlobalProfile();
		GlobalPasswordPolicyProfile global = new GlobalPasswordPolicyProfile();
		global.setDefaultProfile(defaultProfile);
		global.setUserProfile(userProfile);
		session().save(global);
	}
}

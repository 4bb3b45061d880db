/*
 * Persists one redirection rule in pm_activity_redirections: a process and activity definition id
 * pair, one source user, and target users and groups kept in two join tables keyed by
 * redirection_id. Both target sets are fetched eagerly with the entity, and they start as empty
 * sets rather than null. generateSnapshot builds an unsaved copy of a rule, so the copy can be
 * changed and saved separately from the original.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import java.util.HashSet;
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
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Tasks of an activity definition that would go to the source user (a deactivated one) go to the target users
 * and groups instead.
 */
@Entity
@Table(name = "pm_activity_redirections")
@Getter
@Setter
@NoArgsConstructor
public class ActivityRedirection {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "process_def_id")
	private String processDefId;

	@Column(name = "activity_def_id")
	private String activityDefId;

	/**
	 * Must be set; the join column is declared not nullable.
	 */
	@ManyToOne
	@JoinColumn(name = "source_user_id", nullable = false)
	private User sourceUser;

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "pm_activity_redirection_users", joinColumns = @JoinColumn(name = "redirection_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
	private Set<User> targetUsers = new HashSet<>();

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "pm_activity_redirection_groups", joinColumns = @JoinColumn(name = "redirection_id"), inverseJoinColumns = @JoinColumn(name = "group_id"))
	private Set<UserGroup> targetGroups = new HashSet<>();

	// A new, unsaved redirection with the same definition ids, source and targets
	public static ActivityRedirection generateSnapshot(ActivityRedirection redirection) {
		// The copy's id stays null, so saving the snapshot inserts a new row instead of updating
		// the original.
		ActivityRedirection snapshot = new ActivityRedirection();
		snapshot.setProcessDefId(redirection.getProcessDefId());
		snapshot.setActivityDefId(redirection.getActivityDefId());
		snapshot.setSourceUser(redirection.getSourceUser());
		// New sets are used, so adding or removing targets on the snapshot leaves the original's
		// sets unchanged; the User and UserGroup objects themselves are shared between the two.
		snapshot.setTargetUsers(new HashSet<>(redirection.getTargetUsers()));
		snapshot.setTargetGroups(new HashSet<>(redirection.getTargetGroups()));
		return snapshot;
	}
}

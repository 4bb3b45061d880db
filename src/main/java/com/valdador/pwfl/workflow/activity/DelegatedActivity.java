/*
 * Persists one transfer of an activity between users in pm_delegated_activities. The four-argument
 * constructor fills every column except the generated id; the no-argument one exists for JPA.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.assignment.TransferType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A record that the activity went from one user (userId) to another (delegatedUser), and why.
 */
@Entity
@Table(name = "pm_delegated_activities")
@Getter
@Setter
@NoArgsConstructor
public class DelegatedActivity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The only column declared not nullable; the users and the transfer type may stay null.
	 */
	@Column(name = "activity_id", nullable = false)
	private String activityId;

	@Column(name = "user_id")
	private String userId;

	@Column(name = "delegated_user")
	private String delegatedUser;

	/**
	 * Stored as the constant's name, so renaming a TransferType constant stops existing rows from
	 * reading back.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "transfer_type")
	private TransferType transferType;

	public DelegatedActivity(String activityId, String userId, String delegatedUser, TransferType transferType) {
		this.activityId = activityId;
		this.userId = userId;
		this.delegatedUser = delegatedUser;
		this.transferType = transferType;
	}
}

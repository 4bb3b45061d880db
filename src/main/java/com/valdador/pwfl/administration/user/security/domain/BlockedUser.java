/*
 * JPA entity for pm_blocked_users; a row for a user id is what BlockedUserService treats as a
 * blocked account. The unique userid column allows at most one row per user, and blockedByAdmin
 * records which of the two paths created it. The three-argument constructor sets every column
 * except the generated id; JPA needs the no-argument one for loading.
 */
package com.valdador.pwfl.administration.user.security.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A blocked user account: blocked by the administrator or after too many failed logins.
 */
@Entity
@Table(name = "pm_blocked_users")
@Getter
@Setter
@NoArgsConstructor
public class BlockedUser {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "userid", nullable = false, unique = true)
	private Long userId;

	@Column(name = "blockedbyadmin", nullable = false)
	private Boolean blockedByAdmin;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "blockdate", nullable = false)
	private Date blockDate;

	public BlockedUser(Long userId, Boolean blockedByAdmin, Date blockDate) {
		this.userId = userId;
		this.blockedByAdmin = blockedByAdmin;
		this.blockDate = blockDate;
	}
}

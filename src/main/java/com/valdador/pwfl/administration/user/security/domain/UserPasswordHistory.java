/*
 * JPA entity mapped to pm_user_password_history, one row per stored password of a user. userid is
 * a plain, non-unique column rather than a relation, so one user may have many rows, told apart by
 * changeDate. The constructor fills every column except the generated id.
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
 * A password (hash) a user had, with the time it was set.
 */
@Entity
@Table(name = "pm_user_password_history")
@Getter
@Setter
@NoArgsConstructor
public class UserPasswordHistory {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "userid", nullable = false)
	private Long userId;

	@Column(name = "password", nullable = false)
	private String password;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "changedate", nullable = false)
	private Date changeDate;

	public UserPasswordHistory(Long userId, String password, Date changeDate) {
		this.userId = userId;
		this.password = password;
		this.changeDate = changeDate;
	}
}

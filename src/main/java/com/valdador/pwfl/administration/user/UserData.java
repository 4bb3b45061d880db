/*
 * One named setting of one user, mapped to pm_userdata; the unique constraint on userid and
 * fieldname allows one row per user and name, so changing a value means updating the existing row,
 * not saving a second one.
 */
package com.valdador.pwfl.administration.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * One stored setting of a user: name and value.
 */
@Entity
@Table(name = "pm_userdata", uniqueConstraints = @UniqueConstraint(columnNames = { "userid", "fieldname" }))
public class UserData {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	// Required and lazy: a row cannot be stored without its user, and the owner is only loaded
	// when it is accessed.
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "userid", nullable = false)
	private User user;

	@Column(name = "fieldname", nullable = false)
	private String fieldName;

	// Values longer than the 4000-character column do not fit.
	@Column(name = "fieldvalue", length = 4000)
	private String fieldValue;

	public UserData() {
	}

	public UserData(User user, String fieldName, String fieldValue) {
		this.user = user;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public Long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
}

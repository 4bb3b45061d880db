/*
 * Maps one ban in pm_most_used_banned; MostUsedService leaves out any entry whose user, type and
 * parameter match a ban.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A favourite type (with its parameter) that a user does not want among the most used: pm_most_used_banned.
 */
@Entity
@Table(name = "pm_most_used_banned")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MostUsedBanned {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "user_id", nullable = false)
	private String userId;

	@Column(name = "type", nullable = false)
	private String type;

	/**
	 * A null and an empty string match the same entries, since both sides of the comparison are
	 * coalesced to an empty string.
	 */
	@Column(name = "param", length = 4000)
	private String param;
}

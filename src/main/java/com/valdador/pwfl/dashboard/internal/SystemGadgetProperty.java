/*
 * Maps one stored property value of one user for one system gadget. SystemDashboardServiceImpl
 * replaces a gadget's rows as a whole and reads a user's rows back to overlay the definition
 * defaults, matching rows by user name and a gadget id such as start-2.
 */
package com.valdador.pwfl.dashboard.internal;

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
 * A property value of a system dashboard gadget that a user stored (pm_system_gadget_props).
 */
@Entity
@Table(name = "pm_system_gadget_props")
@Getter
@Setter
@NoArgsConstructor
public class SystemGadgetProperty {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "user_name", nullable = false)
	private String userName;

	@Column(name = "gadget_id", nullable = false)
	private String gadgetId;

	@Column(name = "name", nullable = false)
	private String name;

	/**
	 * The column accepts null, though the service writes only non-null values.
	 */
	@Column(name = "value", length = 4000)
	private String value;

	public SystemGadgetProperty(String userName, String gadgetId, String name, String value) {
		this.userName = userName;
		this.gadgetId = gadgetId;
		this.name = name;
		this.value = value;
	}
}

/*
 * Maps a gadget placed on a user dashboard to its table. The layout is embedded in the same row,
 * and the raw property strings sit in a separate name/value table that is loaded eagerly.
 * AbstractGadget reads those strings, and storeProperties writes edited property values back into
 * the same map so that they are saved with the entity.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.gadget.Layout;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A gadget on a user dashboard (pm_dashboard_gadgets) with its raw property values (pm_dashboard_gadget_props).
 */
@Entity
@Table(name = "pm_dashboard_gadgets")
public class DashboardGadget extends AbstractGadget {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "dashboard_id", nullable = false)
	private UserDashboard dashboard;

	@Column(name = "gadget_key", nullable = false)
	private String key;

	/**
	 * Starts as a new Layout. getLayout also replaces a null one, which Hibernate gives when every
	 * embedded column is null.
	 */
	@Embedded
	private Layout layout = new Layout();

	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@CollectionTable(name = "pm_dashboard_gadget_props", joinColumns = @JoinColumn(name = "gadget_id"))
	@MapKeyColumn(name = "name")
	@Column(name = "value", length = 4000)
	private Map<String, String> rawProperties = new HashMap<>();

	/**
	 * For JPA loading only.
	 */
	protected DashboardGadget() {
	}

	public DashboardGadget(UserDashboard dashboard, String key, Layout layout) {
		this.dashboard = dashboard;
		this.key = key;
		this.layout = layout;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Layout getLayout() {
		if (layout == null) {
			layout = new Layout();
		}
		return layout;
	}

	@Override
	public UserDashboard getDashboard() {
		return dashboard;
	}

	@Override
	protected Map<String, String> getRawProperties() {
		return rawProperties;
	}

	/**
	 * Copies the current property values into the stored ones.
	 */
	void storeProperties() {
		// A null current value removes the stored entry, so a cleared property leaves no row.
		// Names with no property object are written back unchanged.
		currentRawValues().forEach((name, value) -> {
			if (value == null) {
				rawProperties.remove(name);
			} else {
				rawProperties.put(name, value);
			}
		});
	}
}

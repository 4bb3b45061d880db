/*
 * Persists a dashboard a user created, with its owner, its gadgets and its shares, and serves it
 * through the Dashboard interface. Gadgets and shares belong to the dashboard: saving or deleting
 * the dashboard cascades to them, and removing one from its collection deletes its row. Readers
 * get the gadgets as a sorted copy through getGadgets, while package code changes the live list
 * through getGadgetList.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A dashboard that a user created (pm_dashboards), with its gadgets and shares. Its name and description are
 * translated as configuration element "UserDashboard".
 */
@Entity
@Table(name = "pm_dashboards")
public class UserDashboard implements Dashboard {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "abbreviation")
	private String abbreviation;

	@Column(name = "color")
	private String color;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "owner_id", nullable = false)
	private User owner;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created")
	private Date creationDate;

	/**
	 * Loaded eagerly, each collection with its own select rather than joined in; orphanRemoval
	 * deletes a gadget once it leaves this list.
	 */
	@OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private List<DashboardGadget> gadgets = new ArrayList<>();

	@OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private Set<DashboardShare> dashboardShares = new HashSet<>();

	protected UserDashboard() {
	}

	public UserDashboard(User owner, String name, String description, String abbreviation, String color) {
		this.owner = owner;
		this.name = name;
		this.description = description;
		this.abbreviation = abbreviation;
		this.color = color;
		// Set once here and never through a setter, so it keeps the time of construction.
		this.creationDate = new Date();
	}

	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public User getOwner() {
		return owner;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Set<DashboardShare> getDashboardShares() {
		return dashboardShares;
	}

	@Override
	public DashboardGadget[] getGadgets() {
		// Sorts a copy by layout order, then by id, with a null id counted as Long.MAX_VALUE so it
		// comes last: orders 0, 0, 1 with ids null, 7, 3 give 7, null, 3. Changing the returned
		// array does not reorder the stored list.
		return gadgets.stream()
				.sorted(Comparator.comparingInt((DashboardGadget gadget) -> gadget.getLayout().getOrder())
						.thenComparing(gadget -> gadget.getId() != null ? gadget.getId() : Long.MAX_VALUE))
				.toArray(DashboardGadget[]::new);
	}

	@Override
	public Gadget getGadget(Serializable id) {
		if (id == null) {
			return null;
		}
		for (DashboardGadget gadget : gadgets) {
			// Compares string forms, so a Long 12 and a String "12" both match the gadget with id
			// 12; no match gives null.
			if (Objects.equals(String.valueOf(gadget.getId()), id.toString())) {
				return gadget;
			}
		}
		return null;
	}

	/**
	 * This is the live list: changes made here are persisted through the cascade.
	 */
	List<DashboardGadget> getGadgetList() {
		return gadgets;
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}

/*
 * Maps one row of pm_advancesearchvariables: a variable of a saved search view, keyed by the view
 * id as text and the variable name. The constructor takes the search mode as text and turns it
 * into SearchMode. isExtra and getExtraName tell view options, stored under the prefix, apart from
 * process variables.
 */
package com.talrarex.database;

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
 * One variable of a saved search view: its criteria (value, value2 by searchMode), sort, column position and
 * whether it is shown (active "on"). Extra variables (named "extra-<name>") are the view's options, not process
 * variables.
 */
@Entity
@Table(name = "pm_advancesearchvariables")
@Getter
@Setter
@NoArgsConstructor
public class AdvanceSearchVariableTable {

	private static final String EXTRA_PREFIX = "extra-";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "viewid")
	private String viewid;

	@Column(name = "name")
	private String name;

	@Column(name = "value", length = 4000)
	private String value;

	@Column(name = "value2", length = 4000)
	private String value2;

	@Column(name = "sorttype")
	private String sortType;

	@Column(name = "position")
	private String position;

	@Column(name = "active")
	private String active;

	@Column(name = "uppercase")
	private String uppercase;

	/**
	 * The constant's name is stored, so renaming a SearchMode constant leaves existing rows with a
	 * name that no longer matches any constant.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "searchmode")
	private SearchMode searchMode;

	@Column(name = "showfilter")
	private String showFilter;

	@Column(name = "disablefilter")
	private String disableFilter;

	public AdvanceSearchVariableTable(String viewid, String name, String value, String value2, String sortType,
			String position, String active, String uppercase, String searchMode) {
		this.viewid = viewid;
		this.name = name;
		this.value = value;
		this.value2 = value2;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.uppercase = uppercase;
		// The text form becomes the enum here. showFilter and disableFilter are not set by this
		// constructor and stay null.
		this.searchMode = SearchMode.getEnum(searchMode);
	}

	public boolean isExtra() {
		return name != null && name.startsWith(EXTRA_PREFIX);
	}

	public String getExtraName() {
		// For "extra-sort" this gives "sort". A name without the prefix, or a null name, gives
		// null rather than the name itself.
		return isExtra() ? name.substring(EXTRA_PREFIX.length()) : null;
	}
}

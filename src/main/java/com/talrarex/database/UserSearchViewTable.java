/*
 * Maps one row of pm_usersearchviews, the header of a saved search view. The access level is kept
 * as raw text in its column but read through the ViewAccessLevel enum. Equality and hash code use
 * only the id, so two unsaved views, both with null ids, compare equal.
 */
package com.talrarex.database;

import com.valdador.pwfl.view.ViewAccessLevel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved search view of a user (header); its variables are AdvanceSearchVariableTable rows with its id.
 * accessLevel is "public" or "private"; source names the search form that saved it (e.g. "advanceSearch").
 */
@Entity
@Table(name = "pm_usersearchviews")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class UserSearchViewTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "viewname")
	private String viewName;

	@Column(name = "viewdescr", length = 4000)
	private String viewDescr;

	/**
	 * Lombok accessors are switched off so the hand-written getter and setters below decide how
	 * the text column maps to the enum.
	 */
	@Getter(lombok.AccessLevel.NONE)
	@Setter(lombok.AccessLevel.NONE)
	@Column(name = "accesslevel")
	private String accessLevel;

	@Column(name = "source")
	private String source;

	@Column(name = "username")
	private String userName;

	@Column(name = "viewvalues", length = 4000)
	private String values;

	@Column(name = "showformonresult")
	private String showFormOnResult;

	@Column(name = "acceptmanytasks")
	private String acceptManyTasks;

	@Column(name = "showsearchresultonresult")
	private String showSearchResultOnResult;

	@Column(name = "acceptfromallpages")
	private String acceptFromAllPages;

	public UserSearchViewTable(String viewName, String viewDescr, String accessLevel, String source, String userName,
			String values) {
		this.viewName = viewName;
		this.viewDescr = viewDescr;
		this.accessLevel = accessLevel;
		this.source = source;
		this.userName = userName;
		this.values = values;
	}

	public ViewAccessLevel getAccessLevel() {
		// "Public" in any letter case gives PUBLIC; null, " public" with a space, or any other
		// text gives PRIVATE.
		return "public".equalsIgnoreCase(accessLevel) ? ViewAccessLevel.PUBLIC : ViewAccessLevel.PRIVATE;
	}

	public void setAccessLevel(ViewAccessLevel accessLevel) {
		// Writes the lower-case text the getter reads back; null or PRIVATE is stored as
		// "private".
		this.accessLevel = accessLevel == ViewAccessLevel.PUBLIC ? "public" : "private";
	}

	/**
	 * Stores the text as given, so any value other than "public" in some case reads back as
	 * PRIVATE.
	 */
	public void setAccessLevel(String accessLevel) {
		this.accessLevel = accessLevel;
	}
}

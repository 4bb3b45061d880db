/*
 * Holds one report definition, built inside this package, together with the filter the user last
 * applied to its result. ReportExecutor reads the source (view id or SQL query), the owner and the
 * filter through the package-private accessors, and uses shownVariables to decide which columns
 * appear and in what order. filterVariables keeps the filter between calls, and fulfill copies the
 * definition into a Struts form variable by variable, so editing the form leaves the stored
 * variables unchanged.
 */
package com.talrarex.util.reports;

import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.struts.form.ReportVariableForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.struts.action.DynaActionForm;

/**
 * A report as it is run: its header, its data source (a saved search view or an SQL query), its columns
 * (report variables) and the filter the user set on its result. Kept in the session between pages.
 */
public class Report implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String userName;
	private final String name;
	private final String description;
	private final String showFormOnResult;
	private final String canFilterResult;
	private final Long viewId;
	private final String sqlQuery;
	private final List<ReportVariableForm> variables;
	/**
	 * The only mutable field; null until filterVariables first runs, and ReportExecutor treats
	 * null as no filter.
	 */
	private FilterVariableForm[] filter;

	/**
	 * variables is stored as given; fulfill and shownVariables iterate it, so it must not be null.
	 */
	Report(String id, String userName, String name, String description, String showFormOnResult,
			String canFilterResult, Long viewId, String sqlQuery, List<ReportVariableForm> variables) {
		this.id = id;
		this.userName = userName;
		this.name = name;
		this.description = description;
		this.showFormOnResult = showFormOnResult;
		this.canFilterResult = canFilterResult;
		this.viewId = viewId;
		this.sqlQuery = sqlQuery;
		this.variables = variables;
	}

	public String name() {
		return name;
	}

	public String description() {
		return description;
	}

	public String showFormOnResult() {
		return showFormOnResult;
	}

	public String canFilterResult() {
		return canFilterResult;
	}

	/**
	 * With a filter: the filter becomes the report's filter. Without: the report's filter, at first one empty
	 * condition per shown column.
	 */
	public FilterVariableForm[] filterVariables(FilterVariableForm[] filter) {
		// A passed filter replaces the stored one whole, even when it has fewer conditions than
		// there are columns.
		if (filter != null) {
			this.filter = filter;
		} else if (this.filter == null) {
			// Built only once: later calls without a filter return this same array, so values
			// entered in it persist. For shown columns "b" then "a" it holds two conditions named
			// "b" and "a".
			List<FilterVariableForm> conditions = new ArrayList<FilterVariableForm>();
			for (ReportVariableForm variable : shownVariables()) {
				FilterVariableForm condition = new FilterVariableForm();
				condition.setName(variable.getName());
				conditions.add(condition);
			}
			this.filter = conditions.toArray(new FilterVariableForm[0]);
		}
		return this.filter;
	}

	/**
	 * Puts the report's definition into the report definition form.
	 */
	public void fulfill(DynaActionForm form) {
		// Nulls become "" because the form fields hold text; viewId is written as its decimal
		// digits.
		form.set("reportId", StringUtils.defaultString(id));
		form.set("reportName", StringUtils.defaultString(name));
		form.set("reportDescr", StringUtils.defaultString(description));
		form.set("viewId", viewId == null ? "" : viewId.toString());
		form.set("sqlQuery", StringUtils.defaultString(sqlQuery));
		// Flags are normalised: "true", " ON " or "on" become "on", anything else becomes "".
		form.set("showFormOnResult", isOn(showFormOnResult) ? "on" : "");
		form.set("canFilterResult", isOn(canFilterResult) ? "on" : "");
		ReportVariableForm[] copies = new ReportVariableForm[variables.size()];
		for (int i = 0; i < copies.length; i++) {
			// Copies, not the stored objects, go into the form, so changes made in the form never
			// reach this report.
			copies[i] = copy(variables.get(i));
		}
		form.set("variable", copies);
	}

	String userName() {
		return userName;
	}

	Long viewId() {
		return viewId;
	}

	String sqlQuery() {
		return sqlQuery;
	}

	FilterVariableForm[] currentFilter() {
		return filter;
	}

	/**
	 * The active variables with a name, by position.
	 */
	List<ReportVariableForm> shownVariables() {
		List<ReportVariableForm> shown = new ArrayList<ReportVariableForm>();
		for (ReportVariableForm variable : variables) {
			// A variable is shown only with a non-blank name and an active flag of "on" or "true".
			if (StringUtils.isNotBlank(variable.getName()) && isOn(variable.getActive())) {
				shown.add(variable);
			}
		}
		// Positions are trimmed and parsed; a blank or non-numeric one sorts last as
		// Integer.MAX_VALUE, and List.sort is stable, so equal positions keep definition order.
		// Positions "2", "x", "1" give the order 1, 2, x.
		shown.sort(Comparator.comparingInt(variable -> NumberUtils.toInt(StringUtils.trim(variable.getPosition()),
				Integer.MAX_VALUE)));
		return shown;
	}

	/** Checkbox and flag values: "on" or "true". */
	static boolean isOn(String value) {
		// Ignores case and surrounding spaces; null is off, since trim(null) is null and
		// equalsIgnoreCase(null) is false.
		return "on".equalsIgnoreCase(StringUtils.trim(value)) || "true".equalsIgnoreCase(StringUtils.trim(value));
	}

	static ReportVariableForm copy(ReportVariableForm source) {
		// Copies name, view name, both values, sort type, position, active and grouped flags and
		// the five aggregate flags.
		ReportVariableForm copy = new ReportVariableForm();
		copy.setName(source.getName());
		copy.setViewname(source.getViewname());
		copy.setValue(source.getValue());
		copy.setValue2(source.getValue2());
		copy.setSortType(source.getSortType());
		copy.setPosition(source.getPosition());
		copy.setActive(source.getActive());
		copy.setGrouped(source.getGrouped());
		copy.setSum(source.getSum());
		copy.setAvg(source.getAvg());
		copy.setMin(source.getMin());
		copy.setMax(source.getMax());
		copy.setCount(source.getCount());
		return copy;
	}
}

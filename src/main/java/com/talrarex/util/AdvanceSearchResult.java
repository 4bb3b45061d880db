package com.talrarex.util;

import com.valdador.pwfl.workflow.view.ViewResultAction;
import com.valdador.pwfl.workflow.view.ViewResultColumn;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One hit of the advanced process/task search: the process (and task) it shows, its column values
 * in display order, the HTML link cell and the actions offered for it.
 */
public class AdvanceSearchResult {

	private String processId;
	private String processDefinitionId;
	private String activityId;
	private String activityDefinitionId;
	private String userName;
	private String searchLink;
	private ArrayList<AdvanceVariable> alVariables = new ArrayList<>();
	private List<ViewResultAction> actions = new ArrayList<>();

	/**
	 * One column value of a hit: the column (variable) name, the raw value and the text shown.
	 */
	public class AdvanceVariable {
		private String name;
		private String value;
		private String displayValue;
		private String viewname;
		private String position;
		private String type;

		public AdvanceVariable(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getDisplayValue() {
			return displayValue;
		}

		public void setDisplayValue(String displayValue) {
			this.displayValue = displayValue;
		}

		public String getViewname() {
			return viewname;
		}

		public void setViewname(String viewname) {
			this.viewname = viewname;
		}

		public String getPosition() {
			return position;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public void setActivityDefinitionId(String activityDefinitionId) {
		this.activityDefinitionId = activityDefinitionId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSearchLink() {
		return searchLink;
	}

	public void setSearchLink(String searchLink) {
		this.searchLink = searchLink;
	}

	public ArrayList<AdvanceVariable> getAlVariables() {
		return alVariables;
	}

	public List<ViewResultAction> getActions() {
		return actions;
	}

	public void addAction(ViewResultAction action) {
		actions.add(action);
	}

	/**
	 * The row of a view: display values of the given columns, keyed and ordered by column id
	 * (a column without a value gets ""), with this hit's ids and actions.
	 */
	public ViewResultRow toViewResultRow(Map<String, ViewResultColumn> columns) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String columnId : columns.keySet()) {
			String value = "";
			for (AdvanceVariable variable : alVariables) {
				if (columnId.equalsIgnoreCase(variable.getName())) {
					value = variable.getDisplayValue() != null ? variable.getDisplayValue() : variable.getValue();
					break;
				}
			}
			values.put(columnId, value);
		}
		return ViewResultRow.builder()
				.processId(processId)
				.processDefId(processDefinitionId)
				.activityId(activityId)
				.activityDefId(activityDefinitionId)
				.values(values)
				.actions(new ArrayList<>(actions))
				.build();
	}
}

package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The statistic asked for: its kind, period and filters; the dates are empty when not given.
 */
@Getter
@Setter
public class StatForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String statType;
	private String userStatDayType;
	private String processName;
	private String userName;
	private String startDate = "";
	private String endDate = "";
}

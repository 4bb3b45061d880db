package com.talrarex.util.reports.util;

import com.talrarex.util.UsersManagement;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.displaytag.util.ParamEncoder;

/**
 * The page properties of a request to the report result table, a displaytag table with the id "report"
 * (parameters p, o, s and e of that table); the page size is the user's.
 */
public class _PageProperties implements PageProperties {

	private static final String TABLE_ID = "report";

	private final String orderType;
	private final int orderColNr;
	private final int pageNumber;
	private final int pageSize;
	private final String sourceType;
	private final String exportType;

	public _PageProperties(HttpServletRequest request, String userName) {
		ParamEncoder encoder = new ParamEncoder(TABLE_ID);
		orderType = StringUtils.trimToEmpty(request.getParameter(encoder.encodeParameterName("o")));
		orderColNr = NumberUtils.toInt(request.getParameter(encoder.encodeParameterName("s")), -1);
		pageNumber = Math.max(NumberUtils.toInt(request.getParameter(encoder.encodeParameterName("p")), 1), 1);
		exportType = request.getParameter(encoder.encodeParameterName("e"));
		sourceType = request.getParameter("source");
		pageSize = UsersManagement.getUserDefinedPageSize(userName);
	}

	@Override
	public String addOrderType() {
		return orderType;
	}

	@Override
	public int addOrderColNr() {
		return orderColNr;
	}

	@Override
	public int offset() {
		return exportType != null ? 0 : (pageNumber - 1) * pageSize;
	}

	@Override
	public int pageSize() {
		return exportType != null ? Integer.MAX_VALUE : pageSize;
	}

	@Override
	public String sourceType() {
		return sourceType;
	}

	@Override
	public String exportType() {
		return exportType;
	}
}

package com.talrarex.util.reports.util;

/**
 * What a request asks of a report's result table: the order, the page, the source of the request and the
 * export type.
 */
public interface PageProperties {

	/** The order type of the table: "1" descending, "2" ascending, "" none. */
	String addOrderType();

	/** The index of the column to order by; -1 for none. */
	int addOrderColNr();

	/** The index of the first row of the page. */
	int offset();

	/** The number of rows of a page; all rows for an export. */
	int pageSize();

	/** The "source" parameter: "filter" when the filter form was sent. */
	String sourceType();

	/** The export type of the table, or null when no export is asked for. */
	String exportType();
}

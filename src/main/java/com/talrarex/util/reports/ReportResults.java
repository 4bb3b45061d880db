package com.talrarex.util.reports;

import com.talrarex.util.ReportResult;

import java.util.ArrayList;

/**
 * One page of a report's rows and the number of rows of the whole result.
 */
public class ReportResults {

	private final ArrayList<ReportResult> result;
	private final int records;

	public ReportResults(ArrayList<ReportResult> result, int records) {
		this.result = result;
		this.records = records;
	}

	public ArrayList<ReportResult> result() {
		return result;
	}

	public int records() {
		return records;
	}
}

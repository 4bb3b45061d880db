package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.search.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rows a data chooser returns for a page: row maps by column id, and the number of all rows. */
public class DataChooserResult {

	private final Pagination pagination;
	private List<Map<String, String>> data = new ArrayList<>();
	private int total;

	public DataChooserResult(Pagination pagination) {
		this.pagination = pagination;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public List<Map<String, String>> getData() {
		return data;
	}

	public void setData(List<Map<String, String>> data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}

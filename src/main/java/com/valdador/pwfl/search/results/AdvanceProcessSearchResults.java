package com.valdador.pwfl.search.results;

import com.valdador.plugin.framework.web.support.MenuItem;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of the advanced search: its rows, the number of all hits and (on request) the result menu.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdvanceProcessSearchResults {

	private List<AdvanceProcessSearchResultsRow> data;
	private long total;
	private List<MenuItem> menuItems;
}

package com.valdador.pwfl.web.ui.section;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.search.SearchTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.search.SearchResultActionSection;

import org.junit.jupiter.api.Test;

/**
 * One-shot UI sections: the result page of a search leaves its menu section under the searchId for the
 * program's section readers (plugins); it is read once.
 */
class SectionHolderTest extends SearchTestBase {

	@Test
	void searchLeavesItsSectionForOneRead() throws Exception {
		String searchId = search(startedProcess(), false);
		assertEquals(200, get("/AdvanceProcessSearch.do?searchId=" + searchId).statusCode());

		SectionHolder holder = SpringContext.getBean(SectionHolder.class);
		SearchResultActionSection section = holder.get(SearchResultActionSection.KEY, searchId);
		assertEquals(SearchResultActionSection.SearchType.PROCESS, section.getSearchType());
		assertEquals(1, section.getCount());
		assertNull(holder.get(SearchResultActionSection.KEY, searchId));
	}
}

package com.valdador.pwfl.web.controller.api.administration.user;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.insertUser;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.administration.user.BasicUserInfoDto;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * P5-20 substitute candidates: the running program's SubstituteFinder bean, called as UserController's
 * users/substitutions calls it (the asking user, the substituted login, a page and a sort).
 */
class SubstituteFinderTest extends WebAppTestBase {

	private final String run = Long.toString(System.nanoTime(), 36);

	@Test
	void candidatesAreTheMatchingUsersWithoutTheSubstitutedOne() throws Exception {
		String anna = insertUser("cand" + run + "a"), bob = insertUser("cand" + run + "b"), carl = insertUser("cand" + run + "c");
		UserQueryParameters query = new UserQueryParameters();
		query.setQuery("cand" + run);

		CountedResult<BasicUserInfoDto> page = SpringContext.getBean(SubstituteFinder.class)
				.findSubstitutesForUser(query, "admin", bob, 0, 1, "userName", SortDirection.DESC);

		assertEquals(2L, page.getTotal());
		assertEquals(List.of(carl), names(page));
		assertEquals(List.of(anna), names(SpringContext.getBean(SubstituteFinder.class)
				.findSubstitutesForUser(query, "admin", bob, 1, 1, "userName", SortDirection.DESC)));
	}

	private static List<String> names(CountedResult<BasicUserInfoDto> page) {
		return page.getData().stream().map(BasicUserInfoDto::getUserName).collect(Collectors.toList());
	}
}

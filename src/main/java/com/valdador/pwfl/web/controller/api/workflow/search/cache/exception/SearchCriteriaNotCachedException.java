package com.valdador.pwfl.web.controller.api.workflow.search.cache.exception;

/**
 * Nothing is cached for the search id: the bulk operation has no rows to work on.
 */
public class SearchCriteriaNotCachedException extends RuntimeException {

	public SearchCriteriaNotCachedException(String message) {
		super(message);
	}
}

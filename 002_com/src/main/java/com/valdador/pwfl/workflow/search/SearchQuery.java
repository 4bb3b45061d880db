package com.valdador.pwfl.workflow.search;

public class SearchQuery {
}

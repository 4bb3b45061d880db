package com.valdador.pwfl.search.results;

public class AdvanceProcessSearchResultsRow {
}

package com.valdador.pwfl.search;

public interface AdvanceProcessSearchService {
}

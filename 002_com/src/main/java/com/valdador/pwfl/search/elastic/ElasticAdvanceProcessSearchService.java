package com.valdador.pwfl.search.elastic;

import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

public interface ElasticAdvanceProcessSearchService {

    /**
     * count covers all matches; page and pageSize limit only the listed results.
     */
    ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel, int page, int pageSize);

    ElasticAdvanceProcessSearchResults search(SearchFormModelDto formModelDto, int page, int pageSize,
                                              String viewResultSortVariable, String viewResultSortOrder);
}

package com.valdador.pwfl.search.elastic;

import co.elastic.clients.elasticsearch._types.FieldValue;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;

public interface ElasticAdvanceProcessSearchService {

    /**
     * count covers all matches; page and pageSize limit only the listed results.
     */
    ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel, int page, int pageSize);

    /**
     * The number of all matches.
     */
    long getCount(ElasticSearchModel elasticSearchModel);

    /**
     * size matches after the one with the sort values searchAfter (from the first with an empty list); count is
     * not computed (0).
     */
    ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel, List<FieldValue> searchAfter,
                                              int size);

    ElasticAdvanceProcessSearchResults search(SearchFormModelDto formModelDto, int page, int pageSize,
                                              String viewResultSortVariable, String viewResultSortOrder);
}

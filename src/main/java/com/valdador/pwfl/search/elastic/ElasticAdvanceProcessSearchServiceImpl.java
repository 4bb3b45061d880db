/*
 * Runs advance searches by sending each call to the activity or the process repository, as the
 * model's isActivitySearch flag chooses. The offset search makes a count query and a page query
 * and packs both into ElasticAdvanceProcessSearchResults. The searchAfter variant fetches only a
 * page and reports a count of 0. The form overload first turns the form into an ElasticSearchModel
 * with the converter, then delegates to the offset search. The service keeps no state of its own
 * between calls beyond its injected collaborators.
 */
package com.valdador.pwfl.search.elastic;

import co.elastic.clients.elasticsearch._types.FieldValue;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivitySearchRepository;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessSearchRepository;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElasticAdvanceProcessSearchServiceImpl implements ElasticAdvanceProcessSearchService {

    private static final Logger log = LoggerFactory.getLogger(ElasticAdvanceProcessSearchServiceImpl.class);

    @Autowired
    private ElasticValueSearchModelConverter elasticValueSearchModelConverter;
    @Autowired
    private ProcessSearchRepository processSearchRepository;
    @Autowired
    private ActivitySearchRepository activitySearchRepository;

    @Override
    public ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel, int from, int size) {
        long count;
        // Both lists start empty so the unused one is never null in the result.
        List<ActivityModel> activityModels = new ArrayList<>();
        List<ProcessModel> processModels = new ArrayList<>();
        // The model's flag picks one repository for both count and page, so count always describes
        // the returned list type.
        if (elasticSearchModel.isActivitySearch()) {
            // count is a separate query without from and size, so it reports all hits, not the
            // page length.
            count = activitySearchRepository.count(elasticSearchModel);
            // from and size go to the repository unchanged; no page-number-to-offset conversion
            // happens here.
            activityModels = activitySearchRepository.search(elasticSearchModel, from, size);
        } else {
            count = processSearchRepository.count(elasticSearchModel);
            processModels = processSearchRepository.search(elasticSearchModel, from, size);
        }
        // The message is concatenated even when debug logging is off.
        log.debug("Search query hits: " + count);
        // The flag is read again rather than cached, so the model's flag must not change during
        // the call, or the flag would disagree with the filled list.
        return new ElasticAdvanceProcessSearchResults(
                activityModels,
                processModels,
                count,
                elasticSearchModel.isActivitySearch());
    }

    @Override
    public long getCount(ElasticSearchModel elasticSearchModel) {
        // This uses the same routing as search, so for a given model it returns the count that the
        // offset search would report.
        return elasticSearchModel.isActivitySearch()
                ? activitySearchRepository.count(elasticSearchModel)
                : processSearchRepository.count(elasticSearchModel);
    }

    @Override
    public ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel, List<FieldValue> searchAfter,
                                                     int size) {
        List<ActivityModel> activityModels = new ArrayList<>();
        List<ProcessModel> processModels = new ArrayList<>();
        if (elasticSearchModel.isActivitySearch()) {
            // An empty searchAfter list makes the repository start from the first match, for
            // example for the first page of an export loop.
            activityModels = activitySearchRepository.search(elasticSearchModel, searchAfter, size);
        } else {
            processModels = processSearchRepository.search(elasticSearchModel, searchAfter, size);
        }
        // The count is fixed at 0 to avoid a second query per page; callers that need the total
        // call getCount once.
        return new ElasticAdvanceProcessSearchResults(
                activityModels,
                processModels,
                0L,
                elasticSearchModel.isActivitySearch());
    }

    @Override
    public ElasticAdvanceProcessSearchResults search(SearchFormModelDto searchForm, int from, int size,
                                                     String viewResultSortVariable, String viewResultSortOrder) {
        // Sort variable and order go into the model; paging is passed separately.
        ElasticSearchModel elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(searchForm,
                viewResultSortVariable,
                viewResultSortOrder);
        // Delegating here means a form search always pays for both the count query and the page
        // query.
        return search(elasticSearchModel, from, size);
    }
}

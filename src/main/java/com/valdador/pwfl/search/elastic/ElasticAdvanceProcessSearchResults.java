/*
 * Immutable result holder: Lombok's @Value makes each field private and final and generates
 * getters, equals, hashCode and toString, while the explicit constructor sets all four values at
 * once.
 */
package com.valdador.pwfl.search.elastic;

import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Value;

/*
 * Container for process search results returned in advance search mode.
 */
@Value
public class ElasticAdvanceProcessSearchResults {

    List<ActivityModel> activityDetails;
    List<ProcessModel> processDetails;
    long count;
    boolean isActivitySearch;

    /**
     * The names listed must follow the parameter order, so that tools reading this annotation can
     * bind named properties to the matching constructor arguments.
     */
    @ConstructorProperties({"activityDetails", "processDetails", "count", "isActivitySearch"})
    public ElasticAdvanceProcessSearchResults(List<ActivityModel> activityDetails, List<ProcessModel> processDetails, long count, boolean isActivitySearch) {
        this.activityDetails = activityDetails;
        this.processDetails = processDetails;
        this.count = count;
        this.isActivitySearch = isActivitySearch;
    }
}

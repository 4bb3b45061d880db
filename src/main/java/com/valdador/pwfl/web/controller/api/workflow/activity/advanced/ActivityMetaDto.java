/*
 * Immutable value holding a process id, an activity id and an activity state as strings, with an
 * all-arguments constructor whose parameter names are published through ConstructorProperties.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({
        "processId",
        "activityId",
        "activityState"
})))
public class ActivityMetaDto {

    private String processId;
    private String activityId;
    private String activityState;
    
}

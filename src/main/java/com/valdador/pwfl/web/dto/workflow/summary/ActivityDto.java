package com.valdador.pwfl.web.dto.workflow.summary;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.enhydra.shark.xpdl.elements.Activity;

/**
 * Activity DTO with activity definition id and name.
 * 
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"activityDefId", "name"})))
@Getter
@Setter
@NoArgsConstructor
public class ActivityDto {
    // Lombok orders the all-args constructor parameters by field declaration, and
    // ConstructorProperties maps them by position, so reordering or renaming fields requires
    // updating that name list.
    private String activityDefId;
    private String name;

    /**
     * Create ActivityDto with given {@link Activity}.
     * 
     * @param activity activity definition to copy id and name from
     */
    public ActivityDto(Activity activity) {
        // A null activity throws NullPointerException here.
        this.activityDefId = activity.getId();
        this.name = activity.getName();
    }

}

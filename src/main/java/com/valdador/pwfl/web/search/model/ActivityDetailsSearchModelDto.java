/*
 * Holds serializable activity search settings: one ValueSearchModelDto per listed attribute plus
 * two boolean flags, with Lombok generating accessors, constructors, a builder and field-by-field
 * equality.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ActivityDetailsSearchModelDto implements Serializable {

    private ValueSearchModelDto name;
    private ValueSearchModelDto performer;
    private ValueSearchModelDto state;
    private ValueSearchModelDto createdDate;
    private ValueSearchModelDto finishedDate;
    private ValueSearchModelDto deadlineTimeDays;
    private ValueSearchModelDto deadlineName;

    /**
     * When left out of the builder, these flags default to false, while the nested models above
     * stay null.
     */
    private boolean onlyActivitiesToOpen;
    private boolean onlyMyActivities;
}

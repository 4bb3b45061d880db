/*
 * Carries a view's id, its name, access level and description in raw and translated form, plus
 * owner, icon, source and a many-tasks flag; Lombok generates accessors, both constructors and a
 * builder.
 */
package com.valdador.pwfl.view.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Setter
@Getter
public class ViewDto {
    private Long id;
    private String name;
    private String translatedName;
    private String accessLevel;
    private String translatedAccessLevel;
    private String description;
    private String translatedDescription;
    private String ownerUsername;
    private String ownerFullName;
    private String iconName;
    private String iconColor;
    private String source;
    private boolean acceptManyTasks;
}

/*
 * Mutable bean describing a view shown in a gadget, created through the builder or set field by
 * field.
 */
package com.valdador.pwfl.web.dto.workflow.view;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"viewId", "translatedName", "searchId", "encodedSearchFormModel", "dynamic"})))
@Getter
@Setter
public class GadgetViewDto {
    // Boxed, so it stays null when unset, whereas dynamic defaults to false.
    private Long viewId;
    private String translatedName;
    private String searchId;
    private String encodedSearchFormModel;
    private boolean dynamic;
}

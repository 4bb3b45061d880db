/*
 * Mutable pair of locale key and name. ConstructorProperties names the two-argument constructor's
 * parameters so bean-mapping tools can call it.
 */
package com.valdador.pwfl.web.dto.workflow.summary;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Locale DTO with locale key and name.
 * 
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"localeKey", "name"})))
@Getter
@Setter
@NoArgsConstructor
public class LocaleDto {
    private String localeKey;
    private String name;

}

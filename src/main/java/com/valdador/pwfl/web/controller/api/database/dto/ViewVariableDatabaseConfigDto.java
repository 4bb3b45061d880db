/*
 * Carries a single nullable Integer, valueColumnLength, with a no-argument constructor and an
 * all-arguments constructor whose @ConstructorProperties maps that property name to the argument
 * for bean binders.
 */
package com.valdador.pwfl.web.controller.api.database.dto;

import com.valdador.pwfl.form.stereotype.Builder;
import com.valdador.pwfl.form.stereotype.Setter;

import java.beans.ConstructorProperties;

@Setter
@Builder
public class ViewVariableDatabaseConfigDto {

    Integer valueColumnLength;

    public Integer getValueColumnLength() {
        return valueColumnLength;
    }

    @ConstructorProperties({"valueColumnLength"})
    public ViewVariableDatabaseConfigDto(final Integer valueColumnLength) {
        this.valueColumnLength = valueColumnLength;
    }

    public ViewVariableDatabaseConfigDto() {
    }
}

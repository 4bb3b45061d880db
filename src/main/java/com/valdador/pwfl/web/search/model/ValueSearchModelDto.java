/*
 * Holds one serializable search-criterion value as a single value, a list of values, or a from/to
 * range, plus type metadata and an optional extra model. Lombok generates the accessors, equality,
 * a no-arg constructor and a builder over the all-args constructor, while the Jackson annotations
 * shape the JSON form.
 */
package com.valdador.pwfl.web.search.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/**
 * Lombok's generated equals compares the array fields by content, not by reference.
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
public class ValueSearchModelDto implements Serializable {

    private String[] values;

    private String value;

    private String from;

    private String to;

    /**
     * Ignored only by Jackson; it still counts in equals/hashCode and in Java serialization.
     */
    @JsonIgnore
    private String[] comboValues;

    private String type;

    private String subType;

    /**
     * Lombok names the getter isRangeActive(), from which Jackson would derive the property name
     * "rangeActive"; this annotation keeps "isRangeActive" in the JSON.
     */
    @JsonProperty("isRangeActive")
    private boolean isRangeActive;

    @JsonIgnore
    private boolean isComboType;

    private ExtraValueSearchModelDto extraValueSearchModel;

    /**
     * Builder fields left unset reach this constructor as null or false.
     */
    @Builder
    @ConstructorProperties({"values", "value", "from", "to", "comboValues", "type", "subType", "isRangeActive", "isComboType", "extraValueSearchModel"})
    public ValueSearchModelDto(String[] values, String value, String from, String to, String[] comboValues, String type, String subType, boolean isRangeActive, boolean isComboType, ExtraValueSearchModelDto extraValueSearchModel) {
        this.values = values;
        this.value = value;
        this.from = from;
        this.to = to;
        this.comboValues = comboValues;
        this.type = type;
        this.subType = subType;
        this.isRangeActive = isRangeActive;
        this.isComboType = isComboType;
        this.extraValueSearchModel = extraValueSearchModel;
    }
}

/*
 * Serializable bean pairing two ValueSearchModelDto settings, with Lombok accessors, constructors,
 * builder and equality over both fields.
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
public class ExtrasSearchModelDto implements Serializable {

    /**
     * Null unless set, as neither the builder nor the no-arg constructor assigns a default.
     */
    private ValueSearchModelDto showAttachedDocuments;
    private ValueSearchModelDto allowAttachDocuments;
}

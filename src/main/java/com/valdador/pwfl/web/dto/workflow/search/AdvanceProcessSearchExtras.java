/*
 * Immutable pair of search flags; @Value supplies getters, equals and hashCode, and
 * @ConstructorProperties lets a bean-aware deserializer bind both constructor arguments by name.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import java.beans.ConstructorProperties;

import lombok.Value;

@Value
public class AdvanceProcessSearchExtras {

    private final boolean preview;
    private final boolean attach;

    @ConstructorProperties({"preview", "attach"})
    public AdvanceProcessSearchExtras(final boolean preview, final boolean attach) {
        this.preview = preview;
        this.attach = attach;
    }
}

/*
 * Stores one row per one-time action id, holding the owning project, when it last ran, its result
 * as the enum name and an optional message. Lombok generates the accessors, a builder and both
 * constructors.
 */
package com.valdador.pwfl.hook.onetime;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity(name = "ota_changelog")
public class OneTimeActionChangelog {

    @Id
    @Column(length = 100)
    private String id;

    @Column(length = 100)
    private String project;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "execution_date")
    private Date executionDate;

    @Column(name = "execution_result", length = 20)
    @Enumerated(EnumType.STRING)
    private ExecutionResult executionResult;

    @Column(length = 4000)
    private String message;

    /**
     * Only NOT_EXECUTED allows another run; EXECUTED and SKIPPED rows block it.
     */
    public boolean shouldExecute() {
        return executionResult == ExecutionResult.NOT_EXECUTED;
    }

}

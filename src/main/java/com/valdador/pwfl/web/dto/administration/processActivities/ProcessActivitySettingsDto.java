/*
 * Six panel display flags with a Lombok builder, constructors and accessors; each flag is false
 * unless set.
 */
package com.valdador.pwfl.web.dto.administration.processActivities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ProcessActivitySettingsDto {

    boolean taskTabSettingsVisability;
    boolean showDocumentsPanel;
    boolean showInfoPanel;
    boolean showDescriptionPanel;
    boolean showHistoryPanel;
    boolean showMapPanel;
}

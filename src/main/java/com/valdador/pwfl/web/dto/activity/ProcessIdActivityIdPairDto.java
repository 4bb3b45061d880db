package com.valdador.pwfl.web.dto.activity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One activity, by its process id and activity id. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessIdActivityIdPairDto {

	private String processId;
	private String activityId;
}

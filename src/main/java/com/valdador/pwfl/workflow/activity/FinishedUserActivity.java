package com.valdador.pwfl.workflow.activity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** An activity the user accepted, with the outcome of the acceptance. */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class FinishedUserActivity extends UserActivity {

	private ActivityStatusType statusType;
	private String message;
}

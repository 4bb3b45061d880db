/*
 * acceptanceTime is a String while createDate is a Date, so its format is whatever the code
 * building the entry supplies.
 */
package com.valdador.pwfl.web.dto.activity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of an activity's acceptance history. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActivityStatusDto {

	private String type;
	private Date createDate;
	private String acceptanceTime;
	private String message;
}

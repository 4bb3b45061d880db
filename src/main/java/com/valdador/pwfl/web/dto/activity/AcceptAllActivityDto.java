package com.valdador.pwfl.web.dto.activity;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The activities of a view to accept together with one button (action). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AcceptAllActivityDto {

	private int total;
	private List<ProcessIdActivityIdPairDto> processIdActivityIdPairs = new ArrayList<>();
	private String acceptButtonActionName;
}

package com.valdador.pwfl.datasource.rest;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A page of rows with the number of all rows, whether reading them succeeded and a message. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountedResultDto<T> {

	private Long total;
	private List<T> data = new ArrayList<>();
	private boolean success;
	private String message;
}

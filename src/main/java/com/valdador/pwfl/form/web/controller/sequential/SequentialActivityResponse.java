package com.valdador.pwfl.form.web.controller.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * <p>
 * Klasa odpowiedzi przy akceptacji aktywności z opcją ciągłej akceptacji.
 * </p>
 */
@Data
@RequiredArgsConstructor
@AllArgsConstructor
public class SequentialActivityResponse {
	
	/**
	 * Czy istnieje kolejna aktywność do akceptacji
	 */
	@NonNull
	private Boolean exists;
	
	/**
	 * Pobrana aktywność
	 */
	private SequentialActivity activity;
}

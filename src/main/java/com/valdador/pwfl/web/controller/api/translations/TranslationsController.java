/*
 * Serves the translation types known to TranslationsService as a JSON list, converting each one to
 * a TranslationTypeDto.
 */
package com.valdador.pwfl.web.controller.api.translations;

import com.valdador.pwfl.translation.TranslationsService;
import com.valdador.pwfl.translation.dto.TranslationTypeDto;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/i18n/types")
public class TranslationsController {

	@Autowired
	private TranslationsService translationsService;

	@ResponseBody
	@RequestMapping
	public List<TranslationTypeDto> getTranslationTypes() {
		// Each type is converted with TranslationTypeDto.from, in the order the service returns
		// them, and nothing is filtered or cached here.
		return translationsService.getTranslationTypes().stream()
				.map(TranslationTypeDto::from)
				.collect(Collectors.toList());
	}
}

/*
 * Answers requests on experimental/features/flag/{featureId} with the Boolean from
 * Experimental.hasFeature for that id, written directly as the response body.
 */
package com.valdador.pwfl.web.controller.api.experimental;

import com.valdador.pwfl.experimental.Experimental;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Provides an endpoint for checking experimental feature flags.
 */
@Controller
@RequestMapping("experimental/features")
public class ExperimentalFeatureController {

	@Autowired
	private Experimental experimental;

	@RequestMapping("flag/{featureId}")
	@ResponseBody
	public Boolean getFlag(@PathVariable String featureId) {
		// The path segment is passed through unchanged, so any id the path accepts reaches
		// hasFeature.
		return experimental.hasFeature(featureId);
		
	}

}

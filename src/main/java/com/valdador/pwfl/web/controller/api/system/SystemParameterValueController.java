/*
 * Exposes the supported-languages system parameter over HTTP as a JSON-style list of strings.
 */
package com.valdador.pwfl.web.controller.api.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/system/parameters")
public class SystemParameterValueController {
    @ResponseBody
    @RequestMapping(value = "supportedLanguages")
    List<String> getSupportedLanguagesParameter() {
        String supportedLanguages = SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
        // The stored value is split on semicolons. For example, "pl;en" gives ["pl", "en"], and a
        // value with no semicolon gives a one-element list. Arrays.asList returns a fixed-size
        // list.
        return Arrays.asList(supportedLanguages.split(";"));
    }
}

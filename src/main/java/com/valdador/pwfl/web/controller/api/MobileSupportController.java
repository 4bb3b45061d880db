/*
 * Tells mobile clients the REST API version and whether the loaded license includes the mobile
 * feature.
 */
package com.valdador.pwfl.web.controller.api;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.license.LicenseService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("mobile")
public class MobileSupportController {

    private static final Logger log = LoggerFactory.getLogger(MobileSupportController.class);
    /**
     * Returned as {"version": 2} by getRestApiVersion.
     */
    private static final int MOBILE_API_VERSION = 2;
    private static final String MOBILE_FEATURE_NAME = "com.valdador.plusworkflow_mobile";

    @Autowired
    private LicenseService licenseService;

    @ResponseBody
    @RequestMapping("version")
    public Map<String, Integer> getRestApiVersion() {
        return ImmutableMap.of("version", MOBILE_API_VERSION);
    }


    @ResponseBody
    @RequestMapping("license")
    public ResponseEntity<?> isLicenseLoaded() {
        // Answers 200 when the license has the mobile feature and 406 NOT_ACCEPTABLE otherwise;
        // neither response has a body.
        if (licenseService.hasFeature(MOBILE_FEATURE_NAME)) {
            return new ResponseEntity<>(HttpStatus.OK);
        }
        return new ResponseEntity<>(HttpStatus.NOT_ACCEPTABLE);
    }
}

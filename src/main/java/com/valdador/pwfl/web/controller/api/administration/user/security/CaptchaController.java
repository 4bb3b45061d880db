/*
 * Serves captcha images and checks captcha answers. The GET endpoint writes the bytes from
 * CaptchaService for the given id straight to the response as image/jpeg. The validate POST passes
 * the uuid and the typed answer to the service and returns an empty 200 when they match, or 406
 * when they do not.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("captcha")
public class CaptchaController {

    @Autowired
    private CaptchaService captchaService;

    @RequestMapping(value = "{captchaId}", method = RequestMethod.GET)
    public void generateCaptcha(final HttpServletResponse response, @PathVariable("captchaId") String captchaId)
            throws IOException {
        byte[] byteImage = captchaService.getCaptcha(captchaId);
        // The content type is set before the output stream is obtained and written. The stream is
        // closed right after the single write, which ends the response.
        response.setContentType("image/jpeg");
        OutputStream output = response.getOutputStream();
        output.write(byteImage);
        output.close();
    }

    @ResponseBody
    @RequestMapping(value = "validate", method = RequestMethod.POST)
    public ResponseEntity<?> validateCaptcha(@RequestParam("captcha") String captcha,
            @RequestParam("uuid") String captchaUuid) {
        // The service takes the uuid first and the answer second, which is the reverse of the
        // request parameter order.
        if (captchaService.validateCaptcha(captchaUuid, captcha))
            return new ResponseEntity<>(HttpStatus.OK);
        return new ResponseEntity<>(HttpStatus.NOT_ACCEPTABLE);
    }
}

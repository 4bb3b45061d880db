/*
 * Serves a stored custom file as a GET download, but first asserts that the caller has full
 * administration rights. The file is looked up by its id. Its name, size and a freshly opened
 * input stream are wrapped in a DownloadResource, which becomes the response body.
 */
package com.valdador.pwfl.web.controller.api.customfile;

import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.io.DownloadResource;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("customfiles")
public class CustomFileController {
    @Autowired
    private CustomFileService customFileService;
    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * SneakyThrows lets checked exceptions, such as one raised while opening the file's stream,
     * leave the method without a throws clause.
     */
    @SneakyThrows
    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody DownloadResource downloadCustomFile(@RequestParam Long id) {
        // The callback is empty, so only the rights assertion itself matters here; it runs before
        // the lookup and before any stream is opened.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        CustomFile customFile = customFileService.getFile(id);
        // The stream is opened here and handed to DownloadResource; this method does not close it.
        return new DownloadResource(customFile.getFileName(), customFile.getFileSize(), customFile.openInputStream());
    }
}

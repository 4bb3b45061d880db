/*
 * Exposes data source categories under /datasource/category/. The plain mapping lists every
 * category as DTOs and serves any method except POST, because Spring prefers the more specific
 * POST mapping. The POST mapping resolves a category by name through getOrCreate and returns only
 * its id. Both handlers call the full-administration assertion before touching the service, so the
 * rights check always comes first.
 */
package com.valdador.pwfl.web.controller.api.datasource;

import com.valdador.pwfl.datasource.DataSourceCategoryDto;
import com.valdador.pwfl.datasource.DataSourceCategoryService;
import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/datasource/category")
public class DataSourceCategoryController {

    @Autowired
    private DataSourceCategoryService dataSourceCategoryService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @RequestMapping("/")
    @ResponseBody
    private List<DataSourceCategoryDto> getCategories() {
        // The callback is an empty lambda, so only the assertion itself has an effect here.
        authorizationHelper.assertFullAdministrationRights(() -> {});

        return dataSourceCategoryService.getAll().stream()
            .map(DataSourceCategoryDto::new)
            .collect(Collectors.toList());
    }

    @RequestMapping(value = "/", method = RequestMethod.POST)
    @ResponseBody
    private Long createCategory(@RequestParam String name) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // The name goes to the service exactly as received, with no trimming or validation in this
        // controller.
        DataSourceCategory dataSourceCategory = dataSourceCategoryService.getOrCreate(name);

        return dataSourceCategory.getId();
    }

}

/*
 * Answers a GET for a plugin key with the users and groups that hold that plugin's custom right
 * under the system plugins branch. The key is normalized first. The same right path is then
 * queried twice, once with a false flag and once with a true flag, and both result sets are merged
 * into one JSON list of Permission entries.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import static com.talrarex.database.authorization.RightTreeBuilder.builder;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.talrarex.util.Authorization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/plugins")
public class PluginPermissionController {

    @RequestMapping(value = "/{key}/permissions", produces = APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    @ResponseBody
    public List<Permission> getPluginPermissions(@PathVariable String key) {
        // Dots become underscores before the key enters the right path, so "a.b.c" is looked up as
        // "a_b_c".
        String validKey = key.replace('.', '_');
        Set<String> authorizedUsers =
                Authorization.listRights(builder().system().plugins().custom(validKey).build(), false);
        Set<String> authorizedGroups =
                Authorization.listRights(builder().system().plugins().custom(validKey).build(), true);

        // Users are added first, then groups. A name found in both sets appears twice, once with
        // each group flag.
        List<Permission> permissions = new ArrayList<>();
        for (String user : authorizedUsers) {
            permissions.add(new Permission(user, false));
        }
        for (String group : authorizedGroups) {
            permissions.add(new Permission(group, true));
        }
        return permissions;
    }

    @Getter
    static class Permission {
        private String resource;
        private boolean group;

        public Permission(String resource, boolean group) {
            this.resource = resource;
            this.group = group;
        }
    }
}

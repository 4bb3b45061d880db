/*
 * Resolves the position and role ids of a role assignment change into names, using the structure
 * and role services from ServiceFactory. Each side falls back to its raw id when the lookup
 * returns null, so the map holds exactly one entry per side, either a name or an id.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddAndDeleteRolesFromPositionFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(AddAndDeleteRolesFromPositionFormatter.class);

    private final String positionIdKey = "positionId";
    private final String roleIdKey = "roleId";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String positionId = map.get(positionIdKey);
            String roleId = map.get(roleIdKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
            StructureService positionService = ServiceFactory.getStructureService();
            RoleService roleService = ServiceFactory.getRoleService();
            // Long.valueOf throws NumberFormatException for a null or non-numeric id, and the
            // catch then returns an empty map. An empty String array is passed as the lookup's
            // second argument.
            Position position = positionService.getPosition(Long.valueOf(positionId), new String[0]);
            Role role = roleService.getRole(Long.valueOf(roleId));
            // A null position stores the id under POSITION_ID instead of a name under
            // POSITION_NAME; the role below follows the same rule.
            if (position != null) {
                formattedMap.put(AuditParamsNames.POSITION_NAME.toString(), position.getName());
            } else {
                formattedMap.put(AuditParamsNames.POSITION_ID.toString(), positionId);
            }
            if (role != null) {
                formattedMap.put(AuditParamsNames.ROLE_NAME.toString(), role.getRoleName());
            } else {
                formattedMap.put(AuditParamsNames.ROLE_ID.toString(), roleId);
            }
            return formattedMap;
        } catch (Exception e) {
            // A lookup or parsing failure discards both entries.
            log.error(e.getMessage(), e);
            return new LinkedHashMap();
        }
    }
}

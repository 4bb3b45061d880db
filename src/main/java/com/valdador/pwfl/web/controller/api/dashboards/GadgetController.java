/*
 * Serves gadget definitions and saves edited gadget properties for both user dashboards and system
 * dashboards. A save loads the dashboard and gadget from the source chosen by the system flag,
 * applies each posted value to the matching gadget property, runs the gadget's own validator if it
 * declares one, and persists only when no error was recorded. The Errors object gathers failures
 * from both stages. It is returned with status 200 whether or not anything was saved, so callers
 * must read it to learn the outcome.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.Errors;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.web.support.dto.GadgetDefinitionDto;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.exception.GadgetNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GadgetController extends RestSupport {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private SystemDashboardService systemDashboardService;

    @Autowired
    private GadgetDefinitionRegistry gadgetDefinitionRegistry;

    @RequestMapping(value = "/gadgets/definitions", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> avaiableGadgets() {
        // Each registered definition is wrapped in a DTO, and the list is returned under the
        // "records" key of a map.
        List<GadgetDefinitionDto> definitions = new ArrayList<>();
        List<GadgetDefinition> gadgetDefinitions = gadgetDefinitionRegistry.getAll();
        for (GadgetDefinition gadgetDefinition : gadgetDefinitions) {
            definitions.add(GadgetDefinitionDto.create(gadgetDefinition));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("records", definitions);
        return result;
    }

    @RequestMapping(value = "/dashboard/{dashId}/gadgets/{gadgetId}/properties", method = RequestMethod.POST)
    @ResponseBody
    @Transactional
    public ResponseEntity<Errors> saveGadgetProperties(
            @PathVariable String dashId,
            @PathVariable String gadgetId,
            @RequestParam(required = false) boolean system,
            @RequestParam Map<String, String> properties
    ) throws UnauthorizedException {
        User user = getUserContext().getUser();
        // For system dashboards the id stays a string and is resolved for this user. Otherwise it
        // must parse as a long, so a non-numeric id raises NumberFormatException.
        Dashboard dashboard = system ?
                systemDashboardService.getSystemDashboardForUser(dashId, user) :
                dashboardService.getDashboard(Long.valueOf(dashId));
        if (dashboard == null) {
            throw new DashboardNotFoundException();
        }
        // A system gadget that is missing for this user raises GadgetNotFoundException with its
        // id. A user-dashboard gadget is looked up on the loaded dashboard by numeric id.
        Gadget gadget = system ?
                systemDashboardService.findGadgetForUser(user, gadgetId)
                        .orElseThrow(() -> new GadgetNotFoundException(gadgetId)) :
                dashboard.getGadget(Long.valueOf(gadgetId));
        Plugin plugin = gadget.getPlugin();
        Errors errors = new Errors(plugin);
        Map<String, Property<?>> gadgetProps = gadget.getProperties();
        // "system" is a request flag, not a gadget property
        Set<String> propertiesToUpdate = properties.keySet().stream()
                .filter(key -> !key.equals("system"))
                .collect(Collectors.toSet());
        // Posted names with no matching gadget property are logged and skipped, so unknown fields
        // never count as errors.
        for (String name : propertiesToUpdate) {
            Property<?> property = gadgetProps.get(name);
            if (property == null) {
                logger.debug("No property [{}] found in gadget {}", name, gadget);
                continue;
            }
            try {
                String rawValue = properties.get(name);
                // The literal text "null", in any case, clears the property; for example, posting
                // title=NULL sets the raw value to null.
                property.setRawValue(rawValue.equalsIgnoreCase("null") ? null : rawValue);
            } catch (RuntimeException e) {
                logger.debug("Could not set property [{}] new value: {}", property, properties.get(name));
                errors.add(property);
            }
        }

        // The custom validator runs only when every raw value was accepted, and persistence
        // happens only if the validator adds no error either.
        if (errors.isSuccess()) {
            validatePropertiesUsingCustomValidator(plugin, gadget, errors);
            if (errors.isSuccess()) {
                // System gadget changes are stored per user through the system dashboard service,
                // while a user dashboard is saved as a whole.
                if (system) {
                    systemDashboardService.updateSystemGadgetProperties(user, (SystemDashboardGadget) gadget);
                } else {
                    dashboardService.updateDashboard(dashboard);
                }
            }
        }
        return new ResponseEntity<>(errors, HttpStatus.OK);
    }

    /**
     * Creates a new instance of the gadget's declared validator through the plugin's own bean
     * factory, so the plugin's beans are autowired into it. The validator then checks every
     * property of the gadget, not only the posted ones. Bean creation failures and other runtime
     * errors are logged and swallowed. In that case the caller sees only the errors recorded
     * earlier, and the save proceeds if there were none.
     */
    @SuppressWarnings("unchecked")
    private void validatePropertiesUsingCustomValidator(Plugin plugin, Gadget gadget, Errors errors) {
        Class<GadgetPropertyValidator> validator = gadget.getPropertyValidatorClass();
        if (validator != null) {
            logger.debug("Custom gadget property validator class found [{}]", validator);
            try {
                GadgetPropertyValidator validatorBean = plugin.getContext()
                        .getAutowireCapableBeanFactory().createBean(validator);
                for (Property<?> property : gadget.getProperties().values()) {
                    logger.debug("Validating property [{}] using validator [{}({})]", property, validatorBean, validatorBean.getClass());
                    validatorBean.validateProperty(property, errors);
                }
            } catch (BeansException e) {
                logger.warn("Could not instantiate validator class [{}]", validator, e);
            } catch (RuntimeException e) {
                logger.warn("Unexpected error occured during gadget [{}] properties validation", gadget, e);
            }
        }
    }
}

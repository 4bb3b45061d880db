/*
 * Converts a dashboard into a GadgetDashboardDto for the web layer, choosing the mapping by the
 * dashboard's runtime class. A system dashboard's fields are copied as they are. A user dashboard
 * also gets its name and description resolved through an I18NCustom built for the current request
 * locale, plus stored translations from the injected DashboardService, its creation date and its
 * owner. Both paths turn the gadget array into GadgetDto objects in array order.
 */
package com.valdador.pwfl.web.support;

import com.talrarex.i18n.I18NCustom;
import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.web.support.dto.DashboardType;
import com.valdador.plugin.dashboard.web.support.dto.GadgetDashboardDto;
import com.valdador.plugin.dashboard.web.support.dto.GadgetDto;
import com.valdador.plugin.dashboard.web.support.dto.OwnerDto;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class GadgetDashboardMapper {

    @Autowired
    private DashboardService dashboardService;

    /**
     * A null dashboard fails both instanceof checks, so it ends in the IllegalArgumentException
     * rather than in the null assertions below. Any Dashboard subtype other than the two handled
     * here also throws.
     */
    public GadgetDashboardDto fromDashboard(Dashboard dashboard) {
        if (dashboard instanceof SystemDashboard) {
            return fromSystemDashboard((SystemDashboard) dashboard);
        } else if (dashboard instanceof UserDashboard) {
            return fromUserDashboard((UserDashboard) dashboard);
        } else {
            throw new IllegalArgumentException("Dashboard type not recognized");
        }
    }

    private GadgetDashboardDto fromSystemDashboard(SystemDashboard systemDashboard) {
        Assert.notNull(systemDashboard, "Dashboard must not be null");

        List<GadgetDto> gadgetDtos = Arrays.stream(systemDashboard.getGadgets())
                .map(GadgetDto::create)
                .collect(Collectors.toList());

        return GadgetDashboardDto.builder()
                .id(systemDashboard.getId())
                .name(systemDashboard.getName())
                .description(systemDashboard.getDescription())
                .gadgets(gadgetDtos)
                .type(DashboardType.SYSTEM)
                .build();
    }

    private GadgetDashboardDto fromUserDashboard(UserDashboard userDashboard) {
        Assert.notNull(userDashboard, "Dashboard must not be null");

        // The locale comes from LocaleContextHolder, so the same dashboard can map to different
        // names depending on the locale bound to the calling thread.
        I18NCustom i18n = new I18NCustom(LocaleContextHolder.getLocale());

        List<GadgetDto> gadgetDtos = Arrays.stream(userDashboard.getGadgets())
                .map(GadgetDto::create)
                .collect(Collectors.toList());

        return GadgetDashboardDto.builder()
                .id(userDashboard.getId().toString())
                .name(i18n.getStringSilent(userDashboard.getName()))
                .translatedName(dashboardService.getUserDashboardTranslation(userDashboard.getId(), TranslatedFieldType.NAME))
                .description(i18n.getStringSilent(userDashboard.getDescription()))
                .translatedDescription(dashboardService.getUserDashboardTranslation(userDashboard.getId(), TranslatedFieldType.DESCRIPTION))
                .created(userDashboard.getCreationDate())
                .owner(OwnerDto.create(userDashboard.getOwner()))
                .gadgets(gadgetDtos)
                .type(DashboardType.USER)
                .build();
    }
}

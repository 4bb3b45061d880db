/*
 * Lists the tile colours and icons a user can pick from, each returned as a DynamicListResult
 * built from every constant of the matching enum.
 */
package com.valdador.pwfl.web.controller.api.favourites;

import com.valdador.plugin.dashboard.web.support.DynamicListResult;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/favourites/ui", produces = "application/json")
public class UIController {

    @ResponseBody
    @RequestMapping(value = "/tile/colors", method = RequestMethod.GET)
    public DynamicListResult getTileColors() {
        DynamicListResult colors = new DynamicListResult();
        // Constants are ordered by their toString text rather than by declaration order, and each
        // entry pairs the constant's code with its name().
        List<DivanteColor> values = Arrays.stream(DivanteColor.values()).sorted(Comparator.comparing(Enum::toString)).collect(Collectors.toList());

        for (DivanteColor color : values) {
            colors.addEntry(color.getCode(), color.name());
        }

        return colors;
    }


    @ResponseBody
    @RequestMapping(value = "/tile/icons", method = RequestMethod.GET)
    public DynamicListResult getIcons() {
        DynamicListResult icons = new DynamicListResult();
        // Built the same way as the colour list: sorted by toString text, then entered as code
        // with name().
        List<DivanteIcon> values = Arrays.stream(DivanteIcon.values()).sorted(Comparator.comparing(Enum::toString)).collect(Collectors.toList());

        for (DivanteIcon icon : values) {
            icons.addEntry(icon.getCode(), icon.name());
        }

        return icons;
    }

}

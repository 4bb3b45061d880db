/*
 * Lists the codes of every DivanteIcon and DivanteColor constant. The plain endpoints return them
 * in enum declaration order. The combobox endpoints sort constants by toString() and add one entry
 * per constant, holding its code and its constant name.
 */
package com.valdador.pwfl.web.controller.api;

import com.valdador.pwfl.web.dto.support.ComboBoxListResult;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("ui")
public class UiController {

    @ResponseBody
    @RequestMapping("icons")
    public List<String> getIcons() {
        // The list follows the declaration order of the enum.
        return Stream.of(DivanteIcon.values())
                .map(DivanteIcon::getCode)
                .collect(Collectors.toList());
    }

    @ResponseBody
    @RequestMapping("colors")
    public List<String> getColors() {
        return Stream.of(DivanteColor.values())
                .map(DivanteColor::getCode)
                .collect(Collectors.toList());
    }
    
	@ResponseBody
	@RequestMapping(value = "/icons/combobox", method = RequestMethod.GET)
	public ComboBoxListResult getIconsForComboBox() {
		ComboBoxListResult icons = new ComboBoxListResult();
		// Sorting uses each constant's toString(), so the order here can differ from the plain
		// /icons list.
		List<DivanteIcon> values = Arrays.stream(DivanteIcon.values())
                .sorted(Comparator.comparing(t -> t.toString()))
                .collect(Collectors.toList());
		for (DivanteIcon icon : values) {
			// Each entry is given the icon's code and its enum constant name, in that order.
			icons.addEntry(icon.getCode(), icon.name());
		}
		return icons;
	}
	
	@ResponseBody
	@RequestMapping(value = "/colors/combobox", method = RequestMethod.GET)
	public ComboBoxListResult getColorsForComboBox() {
		ComboBoxListResult colors = new ComboBoxListResult();
		// Sorted the same way as the icon combobox, by each constant's toString().
		List<DivanteColor> values = Arrays.stream(DivanteColor.values())
				.sorted(Comparator.comparing(t -> t.toString()))
				.collect(Collectors.toList());
		for (DivanteColor color : values) {
			colors.addEntry(color.getCode(), color.name());
		}
		return colors;
	}
}

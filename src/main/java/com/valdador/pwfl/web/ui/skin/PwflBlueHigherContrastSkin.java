/*
 * Registers a Spring bean named pwflBlueHigherContrast that implements Skin; its getKey always
 * returns the same hyphenated key.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflBlueHigherContrast")
public class PwflBlueHigherContrastSkin implements Skin {

    @Override
    public String getKey() {
        return "pwfl-blue-higher-contrast";
    }

}

/*
 * Registers the Spring bean pwflDark as a skin keyed pwfl-dark, with isCompact left to Skin.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflDark")
public class PwflDarkSkin implements Skin {

    @Override
    public String getKey() {
        return "pwfl-dark";
    }
}

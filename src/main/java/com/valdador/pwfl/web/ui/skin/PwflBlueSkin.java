/*
 * Registers the Spring bean pwflBlue as a skin keyed pwfl-blue, with isCompact left to Skin.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflBlue")
public class PwflBlueSkin implements Skin {

    @Override
    public String getKey() {
        return "pwfl-blue";
    }
}

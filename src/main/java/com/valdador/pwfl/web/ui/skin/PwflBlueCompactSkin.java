/*
 * Registers the Spring bean pwflBlueCompact as a skin keyed pwfl-blue-compact that reports itself
 * as compact.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflBlueCompact")
public class PwflBlueCompactSkin implements Skin {

    @Override
    public String getKey() {
        return "pwfl-blue-compact";
    }

    @Override
    public boolean isCompact() {
        return true;
    }
}

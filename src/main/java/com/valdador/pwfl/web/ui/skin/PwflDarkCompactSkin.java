/*
 * Registers the Spring bean pwflDarkCompact as a skin keyed pwfl-dark-compact that reports itself
 * as compact.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflDarkCompact")
public class PwflDarkCompactSkin implements Skin {

    @Override
    public String getKey() {
        return "pwfl-dark-compact";
    }

    @Override
    public boolean isCompact() {
        return true;
    }
}

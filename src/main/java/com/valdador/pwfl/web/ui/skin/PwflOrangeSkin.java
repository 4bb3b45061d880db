/*
 * Registers the Spring bean pwflOrange as a Skin whose getKey always returns pwfl-orange.
 */
package com.valdador.pwfl.web.ui.skin;

import org.springframework.stereotype.Component;

@Component("pwflOrange")
public class PwflOrangeSkin implements Skin {

    @Override
    public String getKey() {
        return "pwfl-orange";
    }

}

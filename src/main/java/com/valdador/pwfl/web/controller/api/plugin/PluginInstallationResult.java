/*
 * Plugin install response: the usual entity result plus a flag saying whether a plugin with that
 * key was already installed.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.plugin.PluginInformation;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PluginInstallationResult extends EntityRestResult<PluginInformation> {

    private Boolean alreadyInstalled;

    public PluginInstallationResult(boolean success) {
        super(success);
    }
}

/*
 * Builds a flat, view-ready snapshot of one plugin. convertFrom copies the key, name, version,
 * last update date and startup error message from the Plugin, and takes the description and author
 * from its descriptor details. The license field holds localized text: a message chosen by the
 * plugin's required license state, filled with a trial-days-left count. The remaining methods are
 * plain accessors over the copied values.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.config.PluginDetails;
import com.valdador.plugin.framework.license.LicenseService;
import com.valdador.plugin.framework.license.trial.TrialLicenseService;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Date;

/**
 * Information about single plugin.
 */
public class PluginInformation {
    private String key;
    private boolean running;
    private String name;
    private String version;
    private String description;
    private String author;
    private String license;
    private Date updated;
    private String systemStartupError;

    public static PluginInformation convertFrom(Plugin plugin, LicenseService licenseService,
                                                TrialLicenseService trialLicenseService) {
        PluginInformation information = new PluginInformation();
        information.setKey(plugin.getKey());
        // Any state other than ACTIVE, whatever it is, is reported as not running.
        information.setRunning(plugin.getState() == Plugin.PluginState.ACTIVE);
        information.setName(plugin.getName());
        information.setVersion(plugin.getVersion());
        information.setLicense(resolveLicenseInfo(plugin,licenseService,trialLicenseService));
        information.setUpdated(plugin.getLastUpdateDate());
        information.setSystemStartupError(plugin.getSystemStartupErrorMessage());
        // getDetails must return non-null here, or the next line throws a NullPointerException.
        PluginDetails details = plugin.getPluginDescriptor().getDetails();
        information.setDescription(details.getDescription());
        information.setAuthor(details.getAuthor());
        return information;
    }

    private static String resolveLicenseInfo(Plugin plugin, LicenseService licenseService,
                                             TrialLicenseService trialLicenseService) {
        // The enum constant's name, lower-cased, becomes the message key suffix; a constant named
        // EXPIRED, for example, would select "plugins.view.information.licenseState.expired".
        String licenseState = plugin.getRequirements().licenseState().name().toLowerCase();
        // The days-left count is always computed and passed as a message argument, even for states
        // whose message may not use it.
        return MessageHelper.getMessage("plugins.view.information.licenseState." + licenseState,
                getTrialDaysLeft(plugin.getKey(),licenseService,trialLicenseService));
    }

    /**
     * Uses the main license service only when it reports a non-null license state for this plugin
     * key, and otherwise falls back to the trial license service.
     */
    private static long getTrialDaysLeft(String pluginId, LicenseService licenseService,
                                         TrialLicenseService trialLicenseService) {
        if(licenseService.getLicenseState(pluginId)!=null){
            return licenseService.getTrialDaysLeft(pluginId);
        }
        return trialLicenseService.getTrialDaysLeft(pluginId);
    }

    public String getKey() {
        return key;
    }

    public boolean isRunning() {
        return running;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getLicense() {
        return license;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getSystemStartupError() {
        return systemStartupError;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Expects the resolved message text, not the raw license state name.
     */
    public void setLicense(String license) {
        this.license = license;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setSystemStartupError(String systemStartupError) {
        this.systemStartupError = systemStartupError;
    }
}

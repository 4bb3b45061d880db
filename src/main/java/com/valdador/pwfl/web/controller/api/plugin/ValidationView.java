/*
 * Turns a plugin control validation result into a view of its license resolution plus two groups
 * of mismatches: one built from unmet requirements and one from plugins that provide a
 * requirement. Each source item goes through the matching Mismatch.of overload and is collected
 * into a set. MandatoryOrOptional then splits that set by the mandatory flag whenever it is asked.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import static com.valdador.pwfl.util.Predicates.not;
import static java.util.stream.Collectors.toSet;

import com.valdador.plugin.framework.PluginControl;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Provided;
import com.valdador.plugin.framework.requirements.Required;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.requirements.Resolution;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

@Value
public class ValidationView {
    Resolution licenseResolution;
    MandatoryOrOptional missing;
    MandatoryOrOptional provided;

    public ValidationView(PluginControl.Validation validation) {
        licenseResolution = validation.getLicenseResolution();
        // Mismatch has value equality over all its fields, so two items mapping to identical
        // fields collapse into one set entry.
        missing = new MandatoryOrOptional(
                validation.getRequired().stream()
                        .map(Mismatch::of)
                        .collect(toSet())
        );
        provided = new MandatoryOrOptional(
                validation.getProvided().stream()
                        .map(Mismatch::of)
                        .collect(toSet())
        );
    }

    @Value
    public static class MandatoryOrOptional {
        /**
         * The raw set has no getter, so only the mandatory and optional partitions are exposed.
         * Each call filters the set anew and returns a fresh set.
         */
        @Getter(AccessLevel.NONE)
        Set<Mismatch> items;

        public Set<Mismatch> getMandatory() {
            return items.stream()
                    .filter(Mismatch::isMandatory)
                    .collect(toSet());
        }

        public Set<Mismatch> getOptional() {
            return items.stream()
                    .filter(not(Mismatch::isMandatory))
                    .collect(toSet());
        }
    }

    @Value
    public static class Mismatch {
        String key;
        Version version;
        Version requiredVersion;
        Resolution resolution;
        boolean mandatory;

        public static Mismatch of(Required required) {
            final Requirement requirement = required.getRequirement();
            // The requirement's own version fills both version and requiredVersion here.
            return new Mismatch(
                    requirement.getId(),
                    requirement.getVersion(),
                    requirement.getVersion(),
                    required.getResolution(),
                    requirement.isMandatory()
            );
        }

        public static Mismatch of(Provided provided) {
            final Reference ref = Reference.of(provided.getPlugin());
            // Here version is that of the providing plugin, while requiredVersion, resolution and
            // the mandatory flag come from the requirement it answers.
            return new Mismatch(
                    ref.getId(),
                    ref.getVersion(),
                    provided.getRequired().getRequirement().getVersion(),
                    provided.getRequired().getResolution(),
                    provided.getRequired().getRequirement().isMandatory()
            );
        }
    }

}

/*
 * Finds one loaded package version through the package manager's XML interface. It returns the
 * translations that version changed compared to its predecessor, as a new insertion-ordered copy.
 */
package com.valdador.pwfl.xpdl.translation;

import com.talrarex.parser.translation.TranslationDiff;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.xpdl.TranslationProvider;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;
import com.valdador.pwfl.xpdl.packages.PackageDetails;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class TranslationProviderImpl implements TranslationProvider {

    @Override
    public Map<String, String> getUpdatedTranslations(String packageId, String packageVersion) {
        return new LinkedHashMap<>(getTranslations(packageId, packageVersion).getTranslationsToUpdate());
    }

    private TranslationDiff getTranslations(String packageId, String packageVersion) {
        Optional<PackageDetails> optionalDetails = getOptionalPackageDetails(packageId, packageVersion);
        if (optionalDetails.isPresent()) {
            return  optionalDetails.get().getTranslations();
        }
        // An unknown id or version is reported as IllegalArgumentException rather than an empty
        // map.
        throw new IllegalArgumentException("Cannot find package " + packageId + " with version " + packageVersion);
    }

    private Optional<PackageDetails> getOptionalPackageDetails(String packageId, String packageVersion) {
        PlusworkflowXmlInterface xmlInterface = XpdlPackageManager.getInstance().getXmlInterface();
        // Versions match as exact strings, so "01" does not find "1"; the first match is taken.
        return xmlInterface.getLoadedPackages(packageId).stream()
                .filter(details -> details.getPackageVersion().equals(packageVersion))
                .findFirst();
    }
}

/*
 * Holds the metadata for one uploaded package version and its translation changes relative to the
 * nearest older loaded version. The constructor links that older version and collects participant
 * ids, but translations stay empty until initTranslations parses the package. At that point they
 * become a diff against the older version's full set, or the full parsed set if there is none.
 * findAllTranslations rebuilds the full set by walking back through the chain of older versions,
 * applying each version's updates and removals.
 */
package com.valdador.pwfl.xpdl.packages;

import com.talrarex.parser.XpdlParser;
import com.talrarex.parser.translation.TranslationDiff;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;

@Getter
@Setter
@ToString(callSuper = true, exclude = {"translations", "previousPackage"})
public class PackageDetails extends PackageDetailsKey {

    private String author;
    private LocalDateTime uploadTime;
    private TranslationDiff translations;
    // Empty when no loaded version of this package has a lower number.
    private Optional<PackageDetails> previousPackage;

    private Set<String> participantsIds = new HashSet<>();

    public PackageDetails(Package packageObj, LocalDateTime uploadTime, Collection<PackageDetails> packages) {
        super(packageObj.getId(), packageObj.getInternalVersion());
        this.author = packageObj.getRedefinableHeader().getAuthor();
        this.uploadTime = uploadTime;
        // This has to come after super(...), because the filter reads this object's version.
        this.previousPackage = resolvePreviousPackage(packages);
        this.translations = new TranslationDiff();
        participantsIds.addAll(resolveParticipantsIds(packageObj.getParticipants().toElements()));
    }

    public void initTranslations(Package packageObj) {
        resolveTranslations(XpdlParser.parse(packageObj));
    }

    // Picks the highest version strictly below this one, so with 1, 3 and 7 loaded and this at 5
    // it returns 3. A non-numeric version throws NumberFormatException.
    private Optional<PackageDetails> resolvePreviousPackage(Collection<PackageDetails> packages) {
        return packages.stream()
            .filter(details -> Long.parseLong(details.getPackageVersion()) < Long.parseLong(getPackageVersion()))
            .max(Comparator.comparingLong(details -> Long.parseLong(details.getPackageVersion())));
    }

    private void resolveTranslations(Map<String, String> allTranslations) {
        if (previousPackage.isPresent()) {
            translations = TranslationDiff.resolveTranslationDiff(allTranslations, previousPackage.get().findAllTranslations());
        } else {
            // With no older version, every parsed entry counts as an update.
            translations.getTranslationsToUpdate().putAll(allTranslations);
        }
    }

    public Map<String, String> findAllTranslations() {
        if (previousPackage.isPresent()) {
            // Copying protects the older package's map, which its own base case may return
            // directly.
            Map<String, String> allTranslations = new HashMap<>(previousPackage.get().findAllTranslations());
            // Example: v1 holds {a=x}; v2 updates {b=y} and removes {a}, giving {b=y} for v2.
            allTranslations.putAll(translations.getTranslationsToUpdate());
            for (String key : translations.getTranslationsToRemove()) {
                allTranslations.remove(key);
            }
            return allTranslations;
        } else {
            return translations.getTranslationsToUpdate();
        }
    }

    private Set<String> resolveParticipantsIds(List<Participant> participants) {
        return participants.stream()
                .map(XMLCollectionElement::getId)
                .collect(Collectors.toSet());
    }
}

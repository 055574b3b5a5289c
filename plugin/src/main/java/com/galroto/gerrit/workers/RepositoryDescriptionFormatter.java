/*
 * Builds the repository description text from the TeamForge description, the repo category, and an
 * optional history protection suffix.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.converters.TeamForgeBasedAccessSections;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.inject.Singleton;

@Singleton
class RepositoryDescriptionFormatter {

    static final String HISTORY_PROTECTION_ON = ", History Protection: On";

    String format(RepositoryData repoData, TeamForgeBasedAccessSections accessSections, boolean historyProtection) {
        return getDescription(repoData.getDescription(), accessSections.getName(), getHistoryProtection(historyProtection));
    }

    String getDescription(String description, String repoCategory, String historyProtection) {
        // For example, "Core libs", "Dev" and protection on give "Core libs | Repo Category: Dev,
        // History Protection: On". With protection off the suffix is omitted. A null description
        // is printed as "null".
        return String.format("%s | Repo Category: %s%s", description, repoCategory, historyProtection);
    }

    String getHistoryProtection(boolean historyProtection) {
        if (!historyProtection) {
            return "";
        }
        return HISTORY_PROTECTION_ON;
    }

}

/*
 * Resolves a repository's category. It prefers the category stored in the repository's TeamForge
 * config inside refsMeta and, only when that is null or empty, derives one from the description
 * through DescriptionToRepoCategory.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.DescriptionToRepoCategory;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.common.base.Strings;
import com.google.inject.Inject;

public class RepoCategoryProvider {
	private final DescriptionToRepoCategory toRepoCategory;

	@Inject
	RepoCategoryProvider(DescriptionToRepoCategory toRepoCategory) {
		this.toRepoCategory = toRepoCategory;
	}

	public String get(RefsMetaProvider.RefsMeta refsMeta, String description) {
		String category = refsMeta.teamforge().repoConfig().getRepoCategory();
		// Both null and "" count as unset, so a stored empty category still falls back to the
		// description.
		if (Strings.isNullOrEmpty(category)) {
			return toRepoCategory.apply(description);
		}

		return category;
	}
}

/*
 * Grants read access for a parent repository. It looks up a Gerrit group by name through
 * ParentProjectGerritGroupProvider and, if one exists, wraps it in a single read section from
 * ParentRepositoryReadSectionFactory.
 */
package com.galroto.gerrit.workers;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

@Singleton
class ParentRepositoryProjReadAccessProvider {

	private final ParentProjectGerritGroupProvider groupProvider;
	private final ParentRepositoryReadSectionFactory readGroupFactory;

	@Inject
	ParentRepositoryProjReadAccessProvider(
			ParentProjectGerritGroupProvider groupProvider,
			ParentRepositoryReadSectionFactory readGroupFactory) {
		this.groupProvider = groupProvider;
		this.readGroupFactory = readGroupFactory;
	}

	List<AccessSection> get(String name) {
		Optional<AccountGroup> readGroup = groupProvider.get(name);

		// With no group, the result is an immutable empty list, so callers must not add to it,
		// unlike the mutable one-element list returned otherwise.
		if (!readGroup.isPresent()) {
			return Collections.emptyList();
		}

		AccessSection readSection = readGroupFactory.create(readGroup.get());
		return Lists.newArrayList(readSection);
	}

}

/*
 * Enables copying all scores on merge-first-parent updates for a project's labels when its
 * TeamForge access moves into the pull_request category. RepoCategoryProvider gives the previous
 * category, ProjectCache supplies the project's current label types, and the two nested function
 * classes filter and copy the labels. The copies are written into the label sections of the
 * in-memory project config held by refsMeta, so persisting them is left to whoever saves that
 * meta.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.converters.TeamForgeBasedAccessSections;
import com.galroto.gerrit.providers.LabelTypeCopyBuilder;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PullRequestCategoryCopyScoresPolicyEnsurer {
	private static final Logger LOG = LoggerFactory
			.getLogger(PullRequestCategoryCopyScoresPolicyEnsurer.class);

	private static final String PULL_REQUEST = "pull_request";

	private final RepoCategoryProvider toRepoCategory;
	private final ProjectCache projects;
	private final IsCopyPolicyNotEnabled isPolicyNotEnabled;
	private final EnableCopyPolicy enablePolicy;

	@Inject
	PullRequestCategoryCopyScoresPolicyEnsurer(
			RepoCategoryProvider toRepoCategory, ProjectCache projects,
			IsCopyPolicyNotEnabled isPolicyNotEnabled,
			EnableCopyPolicy enablePolicy) {
		this.toRepoCategory = toRepoCategory;
		this.projects = projects;
		this.isPolicyNotEnabled = isPolicyNotEnabled;
		this.enablePolicy = enablePolicy;
	}

	/**
	 * Acts only on a transition into pull_request. For example, old "feature" and new
	 * "pull_request" proceeds, while old and new both "pull_request", or any new name other than
	 * pull_request, returns with no change.
	 */
	@SuppressWarnings("deprecation")
	public void ensure(RefsMetaProvider.RefsMeta refsMeta,
			TeamForgeBasedAccessSections teamForgeAccess, String oldDescription) {
		if (!PULL_REQUEST.equals(teamForgeAccess.getName())) {
			return;
		}

		String oldCategory = toRepoCategory.get(refsMeta, oldDescription);
		if (PULL_REQUEST.equals(oldCategory)) {
			return;
		}

		ProjectConfig config = refsMeta.config().projectConfig();
		ProjectState state = projects.get(config.getName());
		// A project missing from the cache gets no labels changed; a warning is logged and the
		// method returns.
		if (state == null) {
			LOG.warn(
					"State of project is not available. Copy scores policy will not be ensured.");
			return;
		}

		// Labels are read from the cached project state, not from the config being edited, and
		// only those with the flag off are copied with it turned on.
		List<LabelType> labels = state.getLabelTypes().getLabelTypes();
		List<LabelType> modified = labels.stream().filter(isPolicyNotEnabled)
				.map(enablePolicy)
				.collect(Collectors.toList());

		// Entries are keyed by label name, so each modified copy replaces any same-named section;
		// labels that already had the flag are not touched.
		Map<String, LabelType> sections = config.getLabelSections();
		for (LabelType label : modified) {
			sections.put(label.getName(), label);
		}
	}

	/**
	 * True for labels whose copy-all-scores-on-merge-first-parent-update flag is off.
	 */
	static class IsCopyPolicyNotEnabled implements Predicate<LabelType> {
		@Override
		public boolean test(LabelType input) {
			return !input.isCopyAllScoresOnMergeFirstParentUpdate();
		}
	}

	/**
	 * Builds a new label through LabelTypeCopyBuilder and sets the flag on that result rather than
	 * on the input label.
	 */
	static class EnableCopyPolicy implements Function<LabelType, LabelType> {
		@Override
		public LabelType apply(LabelType input) {
			LabelType type = new LabelTypeCopyBuilder().withLabelType(input)
					.build();
			type.setCopyAllScoresOnMergeFirstParentUpdate(true);
			return type;
		}
	}
}

/*
 * Replaces an existing project linked application. It deletes the current entry by id through the
 * SOAP client and then recreates it with the same title and single sign-on flag through
 * ProjectLinkedApplicationCreator, which supplies its own configured URL. The new URL therefore
 * comes from the creator, not from the input row.
 */
package com.galroto.gerrit.workers;

import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapRow;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectLinkedAppUpdater {
	private static final Logger LOG = LoggerFactory
			.getLogger(ProjectLinkedAppUpdater.class);

	private final UserSoap userSoap;
	private final ProjectLinkedApplicationCreator creator;

	@Inject
	ProjectLinkedAppUpdater(UserSoap userSoap,
			ProjectLinkedApplicationCreator creator) {
		this.userSoap = userSoap;
		this.creator = creator;
	}

	public Optional<String> updateUrl(String projectId,
			LinkedApplicationSoapRow input) {
		Response<Void> deleted = userSoap.deleteProjectLinkedApp(input.getId());
		// If deletion fails, nothing is recreated and absent is returned, so the old entry stays
		// in place.
		if (deleted.exception().isPresent()) {
			LOG.warn(
					"Removing existing project linked app {} failed.",
					input.getId(), deleted.exception().get().get());
			return Optional.absent();
		}

		// Returns the creator's result, which is absent when creation fails even though the old
		// entry is already gone.
		return creator.createLinkedApp(projectId, input.getTitle(),
				input.getSingleSignOnEnabled());
	}

}

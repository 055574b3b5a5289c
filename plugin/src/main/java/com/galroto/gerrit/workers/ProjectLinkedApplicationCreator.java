/*
 * Creates a linked application in a project through the SOAP user client. It uses the URL read
 * once from ProjectLinkedAppUrlProvider and icon bytes from ProjectLinkedAppIconProvider, sent as
 * a PNG file. The response payload is logged and returned.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.ProjectLinkedAppIconProvider;
import com.galroto.gerrit.providers.ProjectLinkedAppUrlProvider;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProjectLinkedApplicationCreator {
	private static final Logger LOG = LoggerFactory
			.getLogger(ProjectLinkedApplicationCreator.class);

	private final ProjectLinkedAppIconProvider iconProvider;
	private final UserSoap userSoap;
	private final String url;

	@Inject
	ProjectLinkedApplicationCreator(ProjectLinkedAppIconProvider iconProvider,
			UserSoap userSoap, ProjectLinkedAppUrlProvider urlProvider) {
		this.iconProvider = iconProvider;
		this.userSoap = userSoap;
		// The URL is read once when this singleton is built, so later changes to the provider's
		// value are not seen by it.
		this.url = urlProvider.get();
	}

	public Optional<String> createLinkedApp(String projectId, String appName,
			boolean sso) {
		// The icon is fetched again on every call.
		byte[] iconData = iconProvider.get();
		
		Response<String> response = userSoap.createProjectLinkedApp(projectId,
				appName, url, iconData, "linkedAppIcon.png", "image/png", sso);
		if (response.payload().isPresent()) {
			LOG.info("Application {} created successfuly for project {}",
					response.payload().get(), projectId);
		} else {
			LOG.warn("Failed to create linkedApp for project {}", projectId);
			// On failure only a warning goes to the normal log; the exception, or the whole
			// response when there is no exception, is logged at debug level.
			if (response.exception().isPresent()) {
				LOG.debug(response.exception().get().toString());
			} else {
				LOG.debug("Response: " + response.toString());
			}
		}
		
		// A present value means the service returned a payload; absent means creation failed.
		return response.payload();
	}
}

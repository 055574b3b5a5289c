/*
 * Builds the linked-app URL once, by appending the SSO linked-app suffix to Gerrit's canonical web
 * URL.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AuthConstants;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class ProjectLinkedAppUrlProvider implements Provider<String>{
    
    public final String url;
    
    @Inject
    ProjectLinkedAppUrlProvider(@CanonicalWebUrl String webUrl) {
        if(webUrl.endsWith("/")) {
            url = webUrl + AuthConstants.SSO.LINKED_APP_SUFFIX;
        } else {
            url = webUrl + "/" + AuthConstants.SSO.LINKED_APP_SUFFIX;
        }
    }

    @Override
    public String get() {
        return url;
    }
}

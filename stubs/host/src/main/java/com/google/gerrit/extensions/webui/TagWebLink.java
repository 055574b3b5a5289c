// Stands in for the patched Gerrit host: a web link for a tag of a project.
package com.google.gerrit.extensions.webui;

import com.google.gerrit.extensions.common.WebLinkInfo;

public interface TagWebLink extends WebLink {
  WebLinkInfo getTagWebLink(String projectName, String tagName);
}

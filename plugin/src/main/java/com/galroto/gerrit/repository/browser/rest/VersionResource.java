/*
 * JAX-RS resource at the API root that returns a fixed list of API versions and redirects
 * documentation requests to an external Swagger viewer. The version list is built once in a static
 * block and shared by all instances. The redirect URI is built per instance from the injected base
 * URLs and the plugin name.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Version;
import com.galroto.gerrit.repository.browser.model.Versions;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "Versions")
@Path("/")
public class VersionResource {

  public static final String PATH = "/";
  public static final String PATH_DOCUMENTATION = "documentation";

  static final Versions versions;

  private static final Logger LOG = LoggerFactory.getLogger(VersionResource.class);

  private final URI documentationRedirectUrl;

  static {
    versions = new Versions();

    List<Version> versionList = new ArrayList<>();
    Version version = new Version();
    // Only version 2 is listed, not deprecated, and its self link is /git/api.
    version.setVersionNumber(Integer.parseInt("2"));
    version.setDeprecated(false);
    versionList.add(version);

    versions.setItems(versionList);
    versions.get_links().setSelf(new Link("/git/api"));
  }

  @Inject
  protected VersionResource(@TeamForgeUrl String tfUrl,
      @CanonicalWebUrl String canonicalWebUrl, @PluginName String pluginName) {
    try {
      // A trailing slash is added when absent. With base T, Gerrit URL G/ and plugin P, the target
      // is T/apidoc/swagger?url=G/plugins/P/Documentation/swagger/swagger.json.
      String gerritUrl = canonicalWebUrl.endsWith("/") ? canonicalWebUrl : canonicalWebUrl + "/";
      this.documentationRedirectUrl =
          new URI(tfUrl + "/apidoc/swagger?url=" + gerritUrl + "plugins/" +
              pluginName + "/Documentation/swagger/swagger.json");
    } catch (URISyntaxException e) {
      LOG.error("Getting documentation redirect URL failed.", e);
      // A malformed URI is rethrown unchecked, so creating the resource fails.
      throw new RuntimeException(e);
    }
  }

  @GET
  @ApiOperation(value = "Gets API version list")
  @Produces("application/json")
  public Versions getVersions() {
    // Every caller gets the same static instance, so changing it would change every response.
    return versions;
  }

  @GET
  @ApiOperation(value = "Gets this documentation")
  @Produces("application/x-www-form-urlencoded")
  @Path(PATH_DOCUMENTATION)
  public Response getDocumentation() {
    // seeOther answers with status 303 and the precomputed redirect as its location.
    Response.ResponseBuilder responseBuilder = Response.seeOther(documentationRedirectUrl);
    // Enable CORS requests for this resource
    responseBuilder.header("cors.allowed.origins", "*");
    responseBuilder.header("cors.support.credentials", "true");
    responseBuilder.header("cors.allowed.headers", "Authorization, Content-Type, Accept, Origin");
    responseBuilder.header("cors.allowed.methods", "GET, OPTIONS, PUT, POST, DELETE");

    return responseBuilder.build();
  }
}

/*
 * Fetches the server's version description with an HTTP GET to a fixed path under the configured
 * base URL, and maps the JSON body onto RestApiVersion with Gson. A new default HTTP client is
 * created and closed on every call. A non-200 status or an IOException both give
 * Response.missing(), so callers cannot tell the two cases apart.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RestApi {

  private static final String SERVER_REST_ENDPOINT = "/ctfrest/foundation/v1/server";
  private final String tfUrl;
  private final Gson gson;
  private static Logger LOG = LoggerFactory.getLogger(RestApi.class);

  @Inject
  public RestApi(@TeamForgeUrl String tfUrl) {
    this.tfUrl = tfUrl;
    gson = new Gson();
  }

  public Response<RestApiVersion> getVersionApi() {
    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
      // The base URL and path are joined as given, so a base ending in "/" produces "//" before
      // ctfrest.
      HttpGet getRequest = new HttpGet(tfUrl + SERVER_REST_ENDPOINT);
      HttpResponse httpResponse = httpClient.execute(getRequest);
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        // A malformed body makes Gson throw an unchecked exception, which the IOException catch
        // does not handle.
        RestApiVersion apiVersion = gson.fromJson(
            EntityUtils.toString(httpResponse.getEntity()),
            RestApiVersion.class);
        return Response.withPayload(apiVersion);
      }
    } catch (IOException e) {
      LOG.error("API Get request failed during Version discovery");
    }
    return Response.missing();
  }
}

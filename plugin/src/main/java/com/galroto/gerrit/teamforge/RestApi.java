/*
 * Fetches the TeamForge server's version information with an HTTP GET and decodes the JSON body
 * into a RestApiVersion with Gson. A non-200 status or an I/O error yields Response.missing()
 * instead of an exception.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
        this.gson = new Gson();
    }

    public Response<RestApiVersion> getVersionApi() {
        // A fresh client is created on each call and closed by try-with-resources, including on
        // the early return.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            final HttpGet getRequest = new HttpGet(tfUrl + SERVER_REST_ENDPOINT);
            HttpResponse response = httpClient.execute(getRequest);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // we got it
                RestApiVersion versionInfo = this.gson.fromJson(EntityUtils.toString(response.getEntity()), RestApiVersion.class);
                return Response.withPayload(versionInfo);
            }
        } catch (IOException e) {
            RestApi.LOG.error("API Get request failed during Version discovery");
        }

        return Response.missing();
    }
}

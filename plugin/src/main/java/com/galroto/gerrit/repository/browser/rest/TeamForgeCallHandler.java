/*
 * Reads and replaces the parameters that the SOAP service keeps for the repository of a Gerrit
 * project. Both operations go through getRepositoryData, which maps the repository key to a
 * repository id via ProjectUtilities and then fetches the repository record. Reading flattens the
 * record's parameter array into a multimap. Writing builds a new array from the given map, puts it
 * on that same record and sends the whole record back. An unknown repository becomes a 404
 * AppException, and any failed SOAP call becomes a 500 AppException built by teamForgeError.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositoryParameter2SoapDO;
import com.galroto.gerrit.repository.browser.ProjectUtilities;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response.Status;

/**
 * The parameters TeamForge keeps for the repository of a Gerrit project, read and written over
 * SOAP. A key may carry several values.
 */
@Singleton
public class TeamForgeCallHandler {
    private final ScmSoap scmSoap;
    private final ProjectUtilities projectUtilities;
    private final ProjectCache projectCache;

    @Inject
    TeamForgeCallHandler(ScmSoap scmSoap, ProjectUtilities projectUtilities, ProjectCache projectCache) {
        this.scmSoap = scmSoap;
        this.projectUtilities = projectUtilities;
        this.projectCache = projectCache;
    }

    /**
     * Each key collects its values in array order, so two parameters with key "a" and values "x"
     * then "y" give {"a": ["x", "y"]}. A record whose parameter array is null yields an empty map.
     */
    public Map<String, Collection<String>> getRepositoryParameters(String repoKey) throws AppException {
        ListMultimap<String, String> params = ArrayListMultimap.create();
        RepositoryParameter2SoapDO[] soapParams = getRepositoryData(repoKey).getParameters();
        if (soapParams != null) {
            for (RepositoryParameter2SoapDO p : soapParams) {
                params.put(p.getParamKey(), p.getParamValue());
            }
        }
        // asMap returns a view of the multimap whose values are collections, matching the declared
        // return type.
        return params.asMap();
    }

    /**
     * Owners only, like rules.pl. The given parameters replace all the repository has.
     */
    public void setRepositoryParameters(CurrentUser user, String repoKey, Map<String, Collection<String>> params)
            throws AppException {
        // A ".git" suffix is stripped to get the Gerrit project name, so "foo.git" checks
        // ownership of project "foo".
        ProjectState state = projectCache.get(new Project.NameKey(ProjectUtil.stripGitSuffix(repoKey)));
        // An unknown project is refused like a non-owner, and in both cases no SOAP call is made.
        if (state == null || !state.controlFor(user).isOwner()) {
            throw new ForbiddenException("User not authorized to set repository parameters");
        }
        // The record is fetched first so that all its other fields go back unchanged and only the
        // parameter array is replaced.
        Repository2SoapDO data = getRepositoryData(repoKey);
        List<RepositoryParameter2SoapDO> soapParams = new ArrayList<>();
        // Each value becomes its own entry under the same key, so {"a": ["x", "y"]} sends two
        // entries. An empty map clears every parameter, and a key with an empty collection sends
        // nothing for that key.
        for (Map.Entry<String, Collection<String>> e : params.entrySet()) {
            for (String value : e.getValue()) {
                RepositoryParameter2SoapDO p = new RepositoryParameter2SoapDO();
                p.setParamKey(e.getKey());
                p.setParamValue(value);
                soapParams.add(p);
            }
        }
        data.setParameters(soapParams.toArray(new RepositoryParameter2SoapDO[0]));
        Response<Void> response = scmSoap.setRepositoryData(data);
        // Only an exception counts as failure here, since the Void response carries no payload to
        // check.
        if (response.exception().isPresent()) {
            throw teamForgeError(repoKey, response);
        }
    }

    private Repository2SoapDO getRepositoryData(String repoKey) throws AppException {
        String repoId = projectUtilities.getTeamForgeRepository(repoKey);
        // null means no repository id is mapped for this key; it is reported as not found before
        // any SOAP call.
        if (repoId == null) {
            throw new AppException(Status.NOT_FOUND.getStatusCode(), AppException.CODE_REPOSITORY_NOT_FOUND,
                    "Repository " + repoKey + " is not known to TeamForge", null, null);
        }
        Response<Repository2SoapDO> response = scmSoap.getRepository2DataById(repoId);
        // Both a missing payload and an error end here, so the get() below runs only when the
        // response reports a payload.
        if (response.isPayloadAbsentOrHasError()) {
            throw teamForgeError(repoKey, response);
        }
        return response.payload().get();
    }

    private static AppException teamForgeError(String repoKey, Response<?> response) {
        // The response's toString goes in as the detail argument, while the error code string is
        // always "TeamForgeError".
        return new AppException(Status.INTERNAL_SERVER_ERROR.getStatusCode(), "TeamForgeError",
                "TeamForge call for repository " + repoKey + " failed", response.toString(), null);
    }
}

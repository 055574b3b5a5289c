/*
 * Reads the adapter parameters of the SCM external-system object fetched over SOAP, and looks
 * single parameters up by name. get() fetches the whole name/value set, get(String) searches that
 * set, and getScmViewerUrl() is get(String) with a fixed key. This class caches nothing, so every
 * lookup makes a fresh scmSoap.getExternalSystem() call.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;

@Singleton
public class TeamForgeScmAdapterParametersProvider {


    /**
     * Key used by getScmViewerUrl(); the match is exact and case-sensitive because String.equals
     * is used.
     */
    private static final String SCM_VIEWER_URL_PARAM = "ScmViewerUrl";
    public static final String GERRIT_GITWEB_SUFFIX = "/gerrit/gitweb";
    private final ScmSoap scmSoap;

    @Inject
    TeamForgeScmAdapterParametersProvider(ScmSoap scmSoap) {
        this.scmSoap = scmSoap;
    }

    /**
     * Returns all parameters set on SCM external service TF's object.
     *
     * @return all SCM service's parameters set.
     */
    public Optional<SoapNamedValues> get() {
        Response<ExternalSystemSoapDO> extSysData = scmSoap.getExternalSystem();
        // A missing payload and an error response both become absent, so callers cannot tell a
        // failed call from an unset external system.
        if (extSysData.isPayloadAbsentOrHasError()) {
            return Optional.absent();
        }
        // fromNullable turns null adapter params into absent instead of a present null.
        return Optional.fromNullable(extSysData.payload().get().getAdapterParams());
    }

    /**
     * Returns SCM service's parameter set on external service object.
     *
     * @param paramName Parameter's name to return value of.
     * @return Parameter's value if exists and is not empty or {@code Optional.absent()} otherwise
     */
    public Optional<String> get(String paramName) {
        if (Strings.isNullOrEmpty(paramName)) {
            return Optional.absent();
        }
        Optional<SoapNamedValues> params = get();
        if (!params.isPresent()) {
            return Optional.absent();
        }
        // Names and values are parallel arrays, and the position of the first exact name match
        // indexes the value. For example, names [A, ScmViewerUrl] with values [x, ""] give index
        // 1, and that empty value then yields absent.
        int paramIndex = Iterables.indexOf(
                Arrays.asList(params.get().getNames()),
                name -> paramName.equals(name));
        if (paramIndex != -1) {
            String paramValue = params.get().getValues()[paramIndex];
            if (!Strings.isNullOrEmpty(paramValue)) {
                return Optional.of(paramValue);
            }
        }
        return Optional.absent();
    }

    /**
     * Returns SCM viewer url when it exists
     * @return SCM viewer url if was set
     */
    public Optional<String> getScmViewerUrl() {
        return get(SCM_VIEWER_URL_PARAM);
    }
}

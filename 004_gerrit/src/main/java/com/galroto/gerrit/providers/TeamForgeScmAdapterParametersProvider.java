/*
 * Reads the SCM adapter parameters of TeamForge's external system and looks up values by name.
 * get() calls the SCM service each time, returning absent when there is no payload or the response
 * has an error. get(name) treats the names and values arrays as parallel and reads the value at
 * the index of the first exact name match. getScmViewerUrl applies this to the viewer URL
 * parameter.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;

@Singleton
public class TeamForgeScmAdapterParametersProvider {
    private static final String SCM_VIEWER_URL_PARAM = "ScmViewerUrl";
    public static final String GERRIT_GITWEB_SUFFIX = "/gerrit/gitweb";
    private final ScmSoap scmSoap;

    @Inject
    TeamForgeScmAdapterParametersProvider(ScmSoap scmSoap) {
        this.scmSoap = scmSoap;
    }

    public Optional<SoapNamedValues> get() {
        Response<ExternalSystemSoapDO> extSysData = scmSoap.getExternalSystem();
        if (extSysData.isPayloadAbsentOrHasError()) {
            return Optional.absent();
        }

        return Optional.fromNullable(extSysData.payload().get().getAdapterParams());
    }

    public Optional<String> get(final String paramName) {
        // A null or empty name returns absent without any remote call.
        if (Strings.isNullOrEmpty(paramName)) {
            return Optional.absent();
        }

        Optional<SoapNamedValues> params = get();
        if (!params.isPresent()) {
            return Optional.absent();
        }

        // Finds the first exact match; for example, names ["A", "ScmViewerUrl"] with values ["x",
        // "v"] give index 1 and the value "v".
        int paramIndex = Iterables.indexOf(Arrays.asList(params.get().getNames()), new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return paramName.equals(input);
            }
        });

        if (paramIndex != -1) {
            String paramValue = params.get().getValues()[paramIndex];
            // A null or empty value is treated the same as a missing parameter.
            if (!Strings.isNullOrEmpty(paramValue)) {
                return Optional.of(paramValue);
            }
        }

        return Optional.absent();
    }

    public Optional<String> getScmViewerUrl() {
        return get(SCM_VIEWER_URL_PARAM);
    }
}

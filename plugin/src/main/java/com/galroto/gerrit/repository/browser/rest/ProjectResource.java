/*
 * Exposes REST endpoints over Gerrit projects: listing repository categories, reading a project's
 * config, access rights, labels and submit type, changing the submit type, and reading or toggling
 * a label scores copy policy. Each project endpoint strips a trailing .git from the path name,
 * resolves a ProjectControl for the caller and hands the actual read or write to
 * ProjectConfigHandler. Reads only need the project to be visible to the caller, while writes need
 * a signed-in project owner. Lookup and validation failures become AppException instances carrying
 * an HTTP status: 400 for an unknown policy, label or submit type, and 404 when the project cannot
 * be resolved or the handler returns nothing.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.LabelScoresCopyPolicy;
import com.galroto.gerrit.repository.browser.model.ProjectAccess;
import com.galroto.gerrit.repository.browser.model.ProjectConfig;
import com.galroto.gerrit.repository.browser.model.RepoCategories;
import com.galroto.gerrit.repository.browser.model.RepoCategory;
import com.galroto.gerrit.repository.browser.model.SetLabelPolicy;
import com.galroto.gerrit.repository.browser.model.SubmitType;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.common.errors.NotSignedInException;
import com.google.gerrit.common.errors.PermissionDeniedException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "Projects", produces = "application/json", consumes = "application/json")
@Path(ProjectResource.PATH)
public class ProjectResource {
    /**
     * Base path for every route below, with sub-paths appended to it. For example, the config of
     * project foo is served at /2/projects/foo/config, relative to where the JAX-RS application is
     * mounted.
     */
    public static final String PATH = "/2/projects";

    private static final Logger LOG = LoggerFactory
            .getLogger(ProjectResource.class);

    private static final String PARAM_PROJECT = "project";
    private static final String PARAM_POLICY = "policy";
    private static final String PARAM_LABEL = "label";
    private static final String PARAM_SUBMIT_TYPE = "submitType";

    private static final String PATH_PROJECT = "{" + PARAM_PROJECT
            + "}/";
    private static final String PATH_PROJECT_CONFIG = "{" + PARAM_PROJECT + "}/config";
    private static final String PATH_PROJECT_ACCESS = "{" + PARAM_PROJECT + "}/access";
    private static final String PATH_PROJECT_LABELS = "{" + PARAM_PROJECT + "}/labels";
    private static final String PATH_PROJECT_SUBMIT_TYPE = "{" + PARAM_PROJECT + "}/submitType";
    /**
     * Route shared by the GET and POST policy endpoints, which differ only by HTTP method. For
     * example, /2/projects/foo/labels/scoresCopyPolicies/bar takes an optional ?label= query.
     */
    private static final String PATH_LABELS_POLICY = "{" + PARAM_PROJECT
            + "}/labels/scoresCopyPolicies/{" + PARAM_POLICY + "}";
    private static final String PATH_REPO_CATEGORIES = "repoCategories";

    /**
     * Error codes placed in AppException bodies for 400 responses. The label-policy code is also
     * reused when a named label does not exist for the project.
     */
    private static final String CODE_INVALID_LABEL_POLICY = "InvalidLabelPolicy";
    private static final String CODE_INVALID_SUBMIT_TYPE = "InvalidSubmitType";

    private static final String PROJECT_PARAMETER_TEXT = "Gerrit project (TeamForge repository)";
    private static final String POLICY_PARAMETER_TEXT = "Policy";
    private static final String LABEL_PARAMETER_TEXT = "Label";
    private static final String PROJECT_NOT_FOUND = "Project not found.";

    /**
     * Fixed project whose data backs the category list; listRepoCategories takes no project from
     * the caller and always reads from this one.
     */
    private static final Project.NameKey REPO_CATEGORIES_PROJECT  = new Project.NameKey("TF-Projects");

    /**
     * All collaborators are injected once through the constructor and held in final fields, so the
     * resource keeps no per-request state.
     */
    private final LabelPolicyMapperProvider policyMapperProvider;
    private final ProjectConfigHandler configHandler;
    private final ProjectControl.GenericFactory controlFactory;
    private final SubmitTypeHelper submitTypehelper;
    private final RepoCategoryProvider repoCategoryProvider;

    @Inject
    ProjectResource(final LabelPolicyMapperProvider policyMapperProvider,
            final ProjectConfigHandler configHandler,
            final ProjectControl.GenericFactory controlFactory,
            final SubmitTypeHelper submitTypehelper,
            final RepoCategoryProvider repoCategoryProvider) {
        this.policyMapperProvider = policyMapperProvider;
        this.configHandler = configHandler;
        this.controlFactory = controlFactory;
        this.submitTypehelper = submitTypehelper;
        this.repoCategoryProvider = repoCategoryProvider;
    }

    /**
     * Copies each category the provider returns for the fixed project into a new list, in the
     * iteration order of the provider's values, and wraps it in a RepoCategories response. No
     * visibility check is made against the caller here.
     */
    @GET
    @ApiOperation(value = "Gets list of repository categories",
                  nickname = "listRepoCategories",
                  response = RepoCategories.class)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_REPO_CATEGORIES)
    public RepoCategories listRepoCategories() throws Exception {
        List<RepoCategory> categories = new ArrayList<RepoCategory>();
        for (RepoCategory category: this.repoCategoryProvider.get(REPO_CATEGORIES_PROJECT).values()) {
            categories.add(category);
        }

        RepoCategories result = new RepoCategories();
        result.setCategories(categories);
        return result;
    }

    /**
     * Returns the combined configuration in one call once the caller can see the project. A
     * missing project or an I/O failure, whether it is raised while resolving control or while the
     * handler reads the config, becomes a 404 AppException.
     */
    @GET
    @ApiOperation(
            value = "Gets configuration for a project",
            nickname = "getProjectConfig",
            notes = "Can be used as single call to get project configuration including access, labels and submitType.",
            response = ProjectConfig.class)
    @ApiResponses(@ApiResponse(
            code = HttpServletResponse.SC_NOT_FOUND,
            message = PROJECT_NOT_FOUND))
    @Path(PATH_PROJECT_CONFIG)
    public ProjectConfig getProjectConfig(
            @Context CurrentUser user, @ApiParam(
                    value = PROJECT_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_PROJECT) String project)
            throws Exception {
        // Stripping the suffix lets clients pass either foo or foo.git, and both resolve to the
        // same project key foo.
        final Project.NameKey projectName = Project.NameKey.parse(ProjectUtil.stripGitSuffix(project));
        try {
            final ProjectControl control = validateProjectIsVisible(projectName, user);
            return this.configHandler.getProjectConfig(control);
        } catch (NoSuchProjectException | IOException ex) {
            throw getMissingProjectException(projectName, ex);
        }
    }

    /**
     * Uses the same visibility gate and 404 mapping as getProjectConfig, but delegates to the
     * handler for the access section only.
     */
    @GET
    @ApiOperation(
            value = "Gets access for a project",
            nickname = "getProjectAccess",
            response = ProjectAccess.class)
    @ApiResponses(@ApiResponse(
            code = HttpServletResponse.SC_NOT_FOUND,
            message = PROJECT_NOT_FOUND))
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_PROJECT_ACCESS)
    public ProjectAccess getProjectAccess(
            @Context CurrentUser user, @ApiParam(
                    value = PROJECT_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_PROJECT) String project)
            throws Exception {
        final Project.NameKey projectName = Project.NameKey.parse(ProjectUtil.stripGitSuffix(project));
        try {
            final ProjectControl control = validateProjectIsVisible(projectName, user);
            return this.configHandler.getProjectAccess(control);
        } catch (NoSuchProjectException | IOException ex) {
            throw getMissingProjectException(projectName, ex);
        }
    }

    /**
     * Unlike the two readers above, resolution errors are handled only inside
     * validateProjectIsVisible, and a null result from the handler is treated as a missing
     * project.
     */
    @GET
    @ApiOperation(
            value = "Gets labels for a project",
            nickname = "getLabels",
            response = ProjectConfig.class)
    @ApiResponses(@ApiResponse(
            code = HttpServletResponse.SC_NOT_FOUND,
            message = PROJECT_NOT_FOUND))
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_PROJECT_LABELS)
    public ProjectConfig getLabels(
            @Context CurrentUser user, @ApiParam(
                    value = PROJECT_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_PROJECT) String project)
            throws Exception {
        final Project.NameKey projectName = Project.NameKey.parse(ProjectUtil.stripGitSuffix(project));
        final ProjectControl control = validateProjectIsVisible(projectName, user);

        final ProjectConfig config = configHandler.getLabelsConfiguration(control);
        // The 404 message quotes the project exactly as received. A request for foo.git therefore
        // reports Project foo.git doesn't exist, not the stripped name.
        if (config == null) {
            LOG.debug("Getting project config for {} failed. Project doesn't exist", project);
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                    "RepositoryNotFound",
                    "Project " + project + " doesn't exist", null, null);
        }

        return config;
    }

    /**
     * Reads the current submit type through the handler. A null result is reported as 404 with the
     * raw project name, matching getLabels.
     */
    @GET
    @ApiOperation(
            value = "Gets submit type for a project",
            nickname = "getSubmitType",
            response = SubmitType.class)
    @ApiResponses(@ApiResponse(
            code = HttpServletResponse.SC_NOT_FOUND,
            message = PROJECT_NOT_FOUND))
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_PROJECT_SUBMIT_TYPE)
    public SubmitType getSubmitType(
            @Context CurrentUser user,
            @ApiParam(
                    value = PROJECT_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_PROJECT) String project)
            throws Exception {
        final Project.NameKey projectName = Project.NameKey.parse(ProjectUtil.stripGitSuffix(project));
        final ProjectControl control = validateProjectIsVisible(projectName, user);

        final SubmitType submitType = this.configHandler.getSubmitType(control);
        if (submitType == null) {
            LOG.debug("Getting project config for {} failed. Project doesn't exist", project);
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                    "RepositoryNotFound",
                    "Project " + project + " doesn't exist", null, null);
        }

        return submitType;
    }

    /**
     * Ownership is checked before the submit type string is parsed, so a non-owner who sends an
     * unknown type gets the permission error rather than a 400. The handler's return value is
     * passed straight back as the response.
     */
    @POST
    @ApiOperation(
            value = "Sets submit type for a project",
            nickname = "setSubmitType",
            response = SubmitType.class)
    @ApiResponses({ @ApiResponse(
            code = HttpServletResponse.SC_BAD_REQUEST,
            message = "Invalid submit type."), @ApiResponse(
            code = HttpServletResponse.SC_NOT_FOUND,
            message = PROJECT_NOT_FOUND) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_PROJECT_SUBMIT_TYPE + "/{" + PARAM_SUBMIT_TYPE + "}")
    public SubmitType setSubmitType(
            @Context CurrentUser user,
            @ApiParam(
                    value = PROJECT_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_PROJECT) String project,
            @ApiParam(
                    value = "Submit type",
                    required = true) @PathParam(PARAM_SUBMIT_TYPE) String type)
            throws Exception {
        final Project.NameKey projectName = Project.NameKey.parse(ProjectUtil.stripGitSuffix(project));
        final ProjectControl projectControl = validateProjectOwner(projectName, user);

        // The Gerrit extension SubmitType enum is fully qualified because the simple name
        // SubmitType already refers to the imported response model.
        final com.google.gerrit.extensions.client.SubmitType submitType =
                validateSubmitType(type);

        return this.configHandler.setSubmitType(projectControl, submitType);

    }

    /**
     * The policy is validated before the project is resolved, so an unknown policy yields 400 even
     * for a project the caller cannot see. Only after both checks is the optional label checked
     * against the project's label types.
     */
    @GET
    @ApiOperation(
            value = "Gets labels policy for a project",
            nickname = "getLabelPolicy",
            notes = "If 'label' is specified, checks only the given label to see if policy is enabled. "
                + "If not specified, checks if policy is enabled for all labels.",
            response = LabelScoresCopyPolicy.class)
    @ApiResponses({ @ApiResponse(
            code = HttpServletResponse.SC_BAD_REQUEST,
            message = "Invalid policy/label."), @ApiResponse(
            code = HttpServletResponse.SC_NOT_FOUND,
            message = PROJECT_NOT_FOUND) })
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_LABELS_POLICY)
    public LabelScoresCopyPolicy getLabelPolicy(
            @Context CurrentUser user, @ApiParam(
                    value = PROJECT_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_PROJECT) String project,
            @ApiParam(
                    value = POLICY_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_POLICY) String policy,
            @ApiParam(
                    value = LABEL_PARAMETER_TEXT,
                    required = false) @QueryParam(PARAM_LABEL) String label)
            throws Exception {
        final LabelPolicyMapper mapper = validatePolicy(policy);
        final Project.NameKey projectName = Project.NameKey.parse(ProjectUtil.stripGitSuffix(project));
        final ProjectControl control = validateProjectIsVisible(projectName, user);
        // An absent Optional here means no label was given, and the handler receives it unchanged.
        final Optional<LabelType> type = validateLabel(label, control);

        final LabelScoresCopyPolicy labelPolicy =
                this.configHandler.isLabelScoresCopyPolicyEnabled(control, type, mapper);
        // The handler signals a missing project by returning null, which is reported here as 404.
        if (labelPolicy == null) {
            throw getMissingProjectException(projectName);
        }

        return labelPolicy;
    }

    /**
     * Checks run in a fixed order: the request body, then ownership, then the policy name, then
     * the label. The handler writes the new enabled flag only after all four pass.
     */
    @POST
    @ApiOperation(
            value = "Sets labels policy for a project",
            nickname = "setLabelPolicy",
            notes = "If 'label' is specified, enables/disables the policy for only the given label. "
                + "If not specified, enables/disables the policy for all labels.",
            response = LabelScoresCopyPolicy.class)
    @ApiResponses({ @ApiResponse(
            code = HttpServletResponse.SC_BAD_REQUEST,
            message = "Invalid payload.  Invalid policy/label."), @ApiResponse(
            code = HttpServletResponse.SC_NOT_FOUND,
            message = PROJECT_NOT_FOUND) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_LABELS_POLICY)
    public LabelScoresCopyPolicy setLabelPolicy(
            @Context CurrentUser user,
            @ApiParam(
                    value = PROJECT_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_PROJECT) String project,
            @ApiParam(
                    value = POLICY_PARAMETER_TEXT,
                    required = true) @PathParam(PARAM_POLICY) String policy,
            @ApiParam(
                    value = LABEL_PARAMETER_TEXT,
                    required = false) @QueryParam(PARAM_LABEL) String label,
            @ApiParam(
                    value = "Enabled/disabled",
                    required = true) SetLabelPolicy value)
            throws Exception {
        // A missing JSON body arrives as null. Rejecting it here with 400 keeps isEnabled from
        // being called on null below.
        if (value == null) {
            LOG.error("Empty label scores copy policy value was provided");
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    CODE_INVALID_LABEL_POLICY,
                    "Label scores copy policy value was not provided", null, null);
        }

        final Project.NameKey projectName = Project.NameKey.parse(ProjectUtil.stripGitSuffix(project));
        final ProjectControl control = validateProjectOwner(projectName, user);

        final LabelPolicyMapper mapper = validatePolicy(policy);
        final Optional<LabelType> type = validateLabel(label, control);
        // The cast to IdentifiedUser relies on validateProjectOwner having already thrown
        // NotSignedInException for users that are not identified.
        final LabelScoresCopyPolicy labelPolicy =
                this.configHandler.setLabelScoresCopyPolicy((IdentifiedUser) user, control, mapper,
                        type, value.isEnabled());
        if (labelPolicy == null) {
            throw getMissingProjectException(projectName);
        }

        return labelPolicy;
    }

    /**
     * Turns an optional label name into a Guava Optional. A null or empty name gives absent
     * without any lookup, a name the handler knows gives its LabelType, and an unknown name throws
     * a 400 that names both the label and the project.
     */
    private Optional<LabelType> validateLabel(final String label, final ProjectControl control)
            throws AppException {
        LabelType type = null;
        if (!Strings.isNullOrEmpty(label)) {
            type = this.configHandler.getLabelType(control, label);
            if (type == null) {
                final String project = control.getProject().getName();
                LOG.error("Label {} is not defined for project {}", label, project);
                throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        CODE_INVALID_LABEL_POLICY,
                        "Label [" + label + "] is not defined for [ " + project + "] project.", null, null);
            }
        }
        return Optional.fromNullable(type);
    }

    /**
     * Builds a ProjectControl for the caller, who may be anonymous, and requires the project to be
     * visible. PermissionDeniedException is not in the catch list, so it propagates unchanged,
     * while NoSuchProjectException and IOException become a 404 AppException.
     */
    private ProjectControl validateProjectIsVisible(final Project.NameKey project,
            final CurrentUser user) throws Exception {
        try {
            final ProjectControl control = this.controlFactory.controlFor(project, user);
            if (!control.isVisible()) {
                throw new PermissionDeniedException(String.format("User %s has no read access to project %s", getUsernameOrAnonymous(user), project));
            }
            return control;
        } catch (NoSuchProjectException | IOException ex) {
            throw getMissingProjectException(project, ex);
        }
    }

    /**
     * Anonymous callers are rejected with NotSignedInException before any project lookup, so for
     * them an unknown project still yields the sign-in error rather than 404. Signed-in non-owners
     * get PermissionDeniedException, and resolution failures map to 404.
     */
    private ProjectControl validateProjectOwner(final Project.NameKey project, final CurrentUser user)
            throws Exception {
        if (!user.isIdentifiedUser()) {
            throw new NotSignedInException();
        }
        try {
            final ProjectControl control = this.controlFactory.controlFor(project, user);
            if (!control.isOwner()) {
                throw new PermissionDeniedException(String.format("User %s must have project owner access granted to %s", getUsernameOrAnonymous(user), project));
            }
            return control;
        } catch (NoSuchProjectException | IOException ex) {
            throw getMissingProjectException(project, ex);
        }
    }

    /**
     * Looks the string up through SubmitTypeHelper. When nothing matches, the 400 message appends
     * the full list from SubmitTypeHelper.getAvailableTypes so the client can see the accepted
     * values.
     */
    private com.google.gerrit.extensions.client.SubmitType validateSubmitType(final String type)
            throws AppException {
        final Optional<com.google.gerrit.extensions.client.SubmitType> submitType =
                this.submitTypehelper.getSubmitType(type);
        if (submitType.isPresent()) {
            return submitType.get();
        }
        LOG.error("Provided submit type {} doesn't exist.", type);
        throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(), CODE_INVALID_SUBMIT_TYPE,
                "Submit type [" + type + "] was not found. "
                        + formatAvailableEntries("submit types", SubmitTypeHelper.getAvailableTypes()), null, null);
    }

    /**
     * The username is read only for identified users; any other caller is labelled anonymous in
     * the permission messages.
     */
    private String getUsernameOrAnonymous(final CurrentUser user) {
        return user.isIdentifiedUser() ? user.getUserName() : "anonymous";
    }

    /**
     * The provider returns null for an unknown name, and that case becomes a 400 listing every
     * policy the provider reports as available.
     */
    private LabelPolicyMapper validatePolicy(final String policy) throws AppException {
        final LabelPolicyMapper mapper = this.policyMapperProvider.parse(policy);
        if (mapper == null) {
            LOG.error("Provided label policy {} doesn't exist.", policy);
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    CODE_INVALID_LABEL_POLICY,
                    "Label scores copy policy [" + policy + "] was not found. "
                            + formatAvailableEntries("label scores copy policies",
                                    this.policyMapperProvider.getAvailablePolicies()),
                    null, null);
        }
        return mapper;
    }

    /**
     * Joins the entries' toString values with commas and no spaces. For example, entriesName
     * submit types with entries A and B gives Available submit types [A,B], and an empty
     * collection gives Available submit types [].
     */
    private <T> String formatAvailableEntries(final String entriesName, final Collection<T> entries) {
        return new StringBuilder("Available ").append(entriesName).append(" [")
                .append(Joiner.on(',').join(entries)).append(']').toString();
    }

    /**
     * Variant for when there is no underlying exception, such as when the handler returns null.
     */
    private AppException getMissingProjectException(final Project.NameKey project) {
        return getMissingProjectException(project, null);
    }

    /**
     * Builds the 404 AppException but does not throw it; callers put throw in front of the call. A
     * cause, when present, is logged at info level with its stack trace and is not passed into the
     * AppException.
     */
    private AppException getMissingProjectException(final Project.NameKey project, final Exception e) {
        if (e == null) {
            LOG.info("Getting project {} failed. Project doesn't exist", project);
        } else {
            LOG.info("Getting project {} failed with error", project, e);
        }
        return new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                "RepositoryNotFound", "Getting " + project
                        + " failed", null, null);
    }

}

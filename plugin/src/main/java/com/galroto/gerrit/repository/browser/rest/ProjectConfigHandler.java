package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.galroto.gerrit.providers.LabelTypeCopyBuilder;
import com.galroto.gerrit.repository.browser.model.Label;
import com.galroto.gerrit.repository.browser.model.LabelScoresCopyPolicy;
import com.galroto.gerrit.repository.browser.model.ProjectAccess;
import com.galroto.gerrit.repository.browser.model.ProjectConfig;
import com.galroto.gerrit.repository.browser.model.ProjectGroup;
import com.galroto.gerrit.repository.browser.model.SubmitType;
import com.google.common.base.Optional;
import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.common.data.Capable;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.extensions.api.projects.ConfigInfo;
import com.google.gerrit.extensions.api.projects.ConfigInput;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectState;
import com.google.gerrit.server.project.PutConfig;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the reading and modification of various pieces of the project configuration from the 'project.config' file
 * for the project that the request is related to.
 */
public class ProjectConfigHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ProjectConfigHandler.class);

  private static final Function<ProjectControl, ProjectAccess> TO_PROJECT_ACCESS = new Function<ProjectControl, ProjectAccess>() {
    @Override
    public ProjectAccess apply(ProjectControl input) {
      final ProjectAccess projectAccess = new ProjectAccess();
      projectAccess.setAllRefsAreVisible(input.allRefsAreVisible());
      projectAccess.setCanAddRefs(input.canAddRefs());
      projectAccess.setCanRunReceivePack(input.canRunReceivePack());
      projectAccess.setCanRunUploadPack(input.canRunUploadPack());
      projectAccess.setCanUpload(input.canUpload());
      projectAccess.setOwner(input.isOwner());
      projectAccess.setOwnerAnyRef(input.isOwnerAnyRef());
      projectAccess.setVisible(input.isVisible());
      // Only the Capable.OK constant counts as being able to push; any other Capable result maps
      // to false.
      projectAccess.setCanPushToAtLeastOneRef(Capable.OK == input.canPushToAtLeastOneRef());
      // TO_PROJECT_GROUP is read only when apply runs, after class initialization, so it may be
      // declared below this field.
      projectAccess.setAllGroups(input.getAllGroups().stream().map(TO_PROJECT_GROUP).collect(Collectors.toList()));
      projectAccess.setLocalGroups(input.getLocalGroups().stream().map(TO_PROJECT_GROUP).collect(Collectors.toList()));

      return projectAccess;
    }
  };

  private static final Function<GroupReference, ProjectGroup> TO_PROJECT_GROUP = new Function<GroupReference, ProjectGroup>() {
    @Override
    public ProjectGroup apply(GroupReference input) {
      final ProjectGroup projectGroup = new ProjectGroup();
      projectGroup.setUuid(input.getUUID().get());
      projectGroup.setName(input.getName());

      return projectGroup;
    }
  };

  private final ProjectCache projects;
  private final LabelTypeToLabel toLabel;
  private final LabelToUniqueIndex toUniqueIndex;
  private final ProjectConfigurationChanger.Factory projectConfigFactory;
  private final TimeZone serverTimeZone;
  private final Provider<PutConfig> dbConfigSaver;
  private final RestRequestManager manager;

  @Inject
  ProjectConfigHandler(final ProjectCache projects, final LabelTypeToLabel toLabel,
      final LabelToUniqueIndex toUniqueIndex,
      final ProjectConfigurationChanger.Factory projectConfigFactory, final Provider<PutConfig> dbConfigSaver,
      final RestRequestManager manager, final @GerritPersonIdent PersonIdent serverIdent) {
    this.projects = projects;
    this.toLabel = toLabel;
    this.toUniqueIndex = toUniqueIndex;
    this.projectConfigFactory = projectConfigFactory;
    this.dbConfigSaver = dbConfigSaver;
    this.manager = manager;
    // Commit idents made for configuration changes use the server's time zone.
    this.serverTimeZone = serverIdent.getTimeZone();
  }

  /**
   * Convenience method for retrieving all configurations for a project.
   *
   * @param control the project control for the project for which the configuration is to be retrieved
   * @return a ProjectConfig object containing the labels, submit type and access of the project
   */
  public ProjectConfig getProjectConfig(final ProjectControl control) {
    final ProjectConfig.Builder builder = new ProjectConfig.Builder().withLabels(getLabelsDefinedForProject(control))
        .withSubmitType(getSubmitType(control)).withProjectAccess(getProjectAccess(control));

    return builder.build();
  }

  /**
   * Convenience method for retrieving all labels and label configurations for a project.
   *
   * @param control the project control for the project for which the configuration is to be retrieved
   * @return the labels defined for the project in the form of a ProjectConfig
   */
  public ProjectConfig getLabelsConfiguration(final ProjectControl control) {
    final Map<String, Label> mappedLabels = getLabelsDefinedForProject(control);

    return new ProjectConfig.Builder().withLabels(mappedLabels).build();
  }

  /**
   * Gets the submit type for this project.
   *
   * @param projectControl the ProjectControl for the project for which the submit type is being requested
   * @return a SubmitType representing the submit type; {@code null} if the project state is not available
   */
  public SubmitType getSubmitType(final ProjectControl projectControl) {
    final ProjectState state = projectControl.getProjectState();
    if (state == null) {
      // Callers get null rather than a default submit type when the state is missing.
      return null;
    }

    return new SubmitType(state.getProject().getSubmitType());
  }

  /**
   * Changes the submit type for this project.
   *
   * @param projectControl the ProjectControl for the project for which the submit type is being changed
   * @param submitType the new submitType for the project
   * @return a SubmitType representing the new submit type
   */
  public SubmitType setSubmitType(final ProjectControl projectControl,
      final com.google.gerrit.extensions.client.SubmitType submitType) throws Exception {
    // Only submitType is filled in; every other ConfigInput field stays null.
    final ConfigInput input = new ConfigInput();
    input.submitType = submitType;

    // PutConfig is run through the request manager in the scope of the control's user.
    final ConfigInfo info = manager.callInScope(projectControl.getUser(), new Callable<ConfigInfo>() {
      @Override
      public ConfigInfo call() throws Exception {
        return dbConfigSaver.get().apply(projectControl, input);
      }
    });

    // Returns the submit type that PutConfig reports back after saving.
    return new SubmitType(info.submitType);
  }

  /**
   * Retrieves the label configuration used by this project for the specified named label.
   *
   * @param control the control for the project
   * @param label the name of the label of which the label type is requested
   * @return the LabelType for the label name specified; {@code null} if there is no label with that name defined
   */
  public LabelType getLabelType(final ProjectControl control, final String label) {
    final List<LabelType> types = getLabelTypesFromProject(control);
    if (types == null) {
      return null;
    }

    // Names are compared ignoring case; if several labels match, any one of them may be returned.
    return types.stream().filter(new LabelTypeWithName(label)).findAny().orElse(null);
  }

  /**
   * Checks whether the label scores copy policy is enabled for the specified label or for all labels of the project.
   *
   * @param control the control for the project
   * @param type the specific Label for which to check the enabled setting; if not specified, it checks for all labels
   * @param mapper the mapping of the policy to check
   * @return the policy along with whether it is enabled
   */
  public LabelScoresCopyPolicy isLabelScoresCopyPolicyEnabled(ProjectControl control, Optional<LabelType> type,
      LabelPolicyMapper mapper) {
    final List<LabelType> types = getLabelTypesFromProject(control);
    if (types == null) {
      return null;
    }

    final List<LabelType> fluentTypes;
    if (type.isPresent()) {
      // Names are compared ignoring case, so labels whose names differ only in case would all be
      // checked.
      fluentTypes = types.stream().filter(new LabelTypeWithName(type.get().getName())).collect(Collectors.toList());
    } else {
      fluentTypes = types;
    }

    // The mapper's predicate selects labels on which the policy is not set, so the policy counts
    // as enabled only when no label is selected. An empty list, including a named label that
    // matches nothing, therefore reports enabled.
    final boolean foundNotEnabled = fluentTypes.stream().filter(mapper.predicate).findAny().isPresent();

    return new LabelScoresCopyPolicy(mapper.policy, !foundNotEnabled);
  }

  /**
   * Updates the specified label, or all labels, to either use or not the specified copy policy.
   *
   * @param user the user making the changes to the project
   * @param control the control for the project
   * @param mapper the mapping of the policy to set
   * @param type the specific Label for which to change the setting; if absent, the setting is applied to all
   * labels
   * @param enabled whether to enable the policy or not
   * @return the policy along with the new setting
   */
  public LabelScoresCopyPolicy setLabelScoresCopyPolicy(final IdentifiedUser user, final ProjectControl control,
      final LabelPolicyMapper mapper, final Optional<LabelType> type, final boolean enabled)
      throws IOException, ConfigInvalidException {
    // Labels are read from the cached state before the change; the configurator works on copies of
    // them.
    final List<LabelType> labels = getLabelTypesFromProject(control);
    final Project.NameKey project = control.getProject().getNameKey();
    final ProjectConfigurationChanger changer = projectConfigFactory.create(project);

    // The configurator supplies the commit identity and message and rewrites the label sections
    // before the change is written.
    changer.configure(new LabelScoresCopyPolicyConfigurator(serverTimeZone, user, mapper, labels, type, enabled));

    // Evict the cached project so that the modified configuration is re-read
    projects.evict(project);

    // Reports the requested value as given rather than re-reading it from the saved configuration.
    return new LabelScoresCopyPolicy(mapper.policy, enabled);
  }

  /**
   * Gets the access rights on the project.
   *
   * @param control the project
   * @return the ProjectAccess data transfer object built from the ProjectControl
   */
  public ProjectAccess getProjectAccess(final ProjectControl control) {
    return TO_PROJECT_ACCESS.apply(control);
  }

  private Map<String, Label> getLabelsDefinedForProject(final ProjectControl control) {
    final List<LabelType> types = getLabelTypesFromProject(control);
    // A null list of label types gives a null map rather than an empty one.
    if (types == null) {
      return null;
    }

    // Collectors.toMap throws IllegalStateException on a duplicate key, so toUniqueIndex must give
    // every label of the project a distinct key.
    return types.stream().map(toLabel).collect(Collectors.toMap(toUniqueIndex, l -> l));
  }

  private List<LabelType> getLabelTypesFromProject(final ProjectControl control) {
    final ProjectState state = control.getProjectState();
    // Expects the control to carry a project state; unlike getSubmitType, a missing state is not
    // checked for here.
    return state.getLabelTypes().getLabelTypes();
  }

  /**
   * Test that the label type is the one with the specified name
   */
  static class LabelTypeWithName implements Predicate<LabelType> {
    private final String name;

    private LabelTypeWithName(final String name) {
      this.name = name;
    }

    @Override
    public boolean test(final LabelType input) {
      // Matching ignores case, and a null name or label never matches.
      return input != null && name != null && name.equalsIgnoreCase(input.getName());
    }
  }

  /**
   * Function returning a copy of a label with the copy policy set
   */
  static class LabelPolicySetter implements Function<LabelType, LabelType> {
    private final LabelPolicyMapper.PolicySetter setter;
    private final boolean value;

    LabelPolicySetter(final LabelPolicyMapper.PolicySetter setter, final boolean value) {
      this.setter = setter;
      this.value = value;
    }

    @Override
    public LabelType apply(final LabelType input) {
      // Because the builder takes the input label (in this case) and makes a copy, we can create one here, and then
      // modify it and then return it back into the stream
      final LabelType copy = new LabelTypeCopyBuilder().withLabelType(input).build();
      setter.setPolicy(copy, value);

      return copy;
    }
  }

  /**
   * Changes the label scores copy policy on some or all labels.
   */
  static class LabelScoresCopyPolicyConfigurator implements ProjectConfigurationChanger.Configurator {
    private final TimeZone serverTimeZone;
    private final IdentifiedUser user;
    private final LabelPolicyMapper mapper;
    private final List<LabelType> labels;
    private final Optional<LabelType> type;
    private final boolean enabled;

    LabelScoresCopyPolicyConfigurator(final TimeZone serverTimeZone, final IdentifiedUser user,
        final LabelPolicyMapper mapper, final List<LabelType> labels, final Optional<LabelType> type,
        final boolean enabled) {
      this.serverTimeZone = serverTimeZone;
      this.user = user;
      this.mapper = mapper;
      this.labels = labels;
      this.type = type;
      this.enabled = enabled;
    }

    @Override
    public PersonIdent getIdent() {
      // The timestamp is taken each time this is called, not when the configurator is built.
      return user.newCommitterIdent(TimeUtil.nowTs(), serverTimeZone);
    }

    @Override
    public String getCommitMessage() {
      // For a label named Verified with enabled false this gives "Set label scores copy policy
      // [<policy>] to false for [Verified] label".
      final String modified = type.isPresent()
          ? String.format("[%s] label", type.get().getName())
          : "all labels";
      return String.format("Set label scores copy policy [%s] to %b for %s",
          mapper.policy, enabled, modified);
    }

    @Override
    public void configure(final com.google.gerrit.server.git.ProjectConfig projectConfig) throws IOException {

      // One setter serves every selected label, so all of them receive the same enabled value.
      final ProjectConfigHandler.LabelPolicySetter setter = new ProjectConfigHandler.LabelPolicySetter(mapper.setter,
          enabled);

      final List<LabelType> iterable;
      if (type.isPresent()) {
        iterable = labels.stream().filter(new ProjectConfigHandler.LabelTypeWithName(type.get().getName()))
            .collect(Collectors.toList());
      } else {
        iterable = labels;
      }

      // Each label is copied before the policy is set, so the LabelType instances held by the
      // cached project state are never changed.
      final List<LabelType> modified = iterable.stream().map(setter).collect(Collectors.toList());
      final Map<String, LabelType> labelSections = projectConfig.getLabelSections();
      // Sections are keyed by the label's own name, so a modified label replaces the existing
      // section of that name and untouched labels keep theirs.
      for (final LabelType labelType : modified) {
        labelSections.put(labelType.getName(), labelType);
      }

      // With a named label, the modified count is normally 0 or 1, against the total number of
      // labels in the project.
      LOG.debug("Label scores copy policy {} was modified for {} out of {} labels",
          mapper.policy, modified.size(), labels.size());
    }
  }
}

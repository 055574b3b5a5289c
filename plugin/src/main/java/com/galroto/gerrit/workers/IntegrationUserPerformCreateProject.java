/*
 * Creates a project in steps that must run in order: check that no repository exists, create it
 * and point HEAD, commit project.config, optionally put one empty commit on each requested branch,
 * then notify listeners and return the project from ProjectCache. Ref-created events carry the
 * site admin's account; the empty commit's author is the update factory's user and its committer
 * the server identity. A taken or case-clashing name becomes a conflict, an unusable name a bad
 * request.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.common.base.MoreObjects;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupDescription;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.extensions.api.changes.NotifyHandling;
import com.google.gerrit.extensions.events.NewProjectCreatedListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.account.GroupBackend;
import com.google.gerrit.server.config.RepositoryConfig;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.git.RepositoryCaseMismatchException;
import com.google.gerrit.server.project.CreateProjectArgs;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a Gerrit project as the site admin, the way Gerrit's CreateProject does (whose method
 * for it is private in 2.14): the repository, its project.config, the empty initial commits and
 * the created-project events. An existing project fails with "project "<name>" exists".
 */
public class IntegrationUserPerformCreateProject {
  private static final Logger LOG = LoggerFactory.getLogger(IntegrationUserPerformCreateProject.class);

  private final GitRepositoryManager repoManager;
  /**
   * Source of the metadata update that writes project.config and of the author ident of the empty
   * commits.
   */
  private final IntegrationUserMetaDataUpdate metaDataUpdateFactory;
  private final ProjectCache projectCache;
  private final GroupBackend groupBackend;
  private final RepositoryConfig repositoryCfg;
  private final PersonIdent serverIdent;
  private final GitReferenceUpdated referenceUpdated;
  private final DynamicSet<NewProjectCreatedListener> createdListeners;
  private final SiteAdminUserProvider siteAdmin;

  @Inject
  IntegrationUserPerformCreateProject(GitRepositoryManager repoManager,
      IntegrationUserMetaDataUpdate metaDataUpdateFactory,
      ProjectCache projectCache,
      GroupBackend groupBackend,
      RepositoryConfig repositoryCfg,
      @GerritPersonIdent PersonIdent serverIdent,
      GitReferenceUpdated referenceUpdated,
      DynamicSet<NewProjectCreatedListener> createdListeners,
      SiteAdminUserProvider siteAdmin) {
    this.repoManager = repoManager;
    this.metaDataUpdateFactory = metaDataUpdateFactory;
    this.projectCache = projectCache;
    this.groupBackend = groupBackend;
    this.repositoryCfg = repositoryCfg;
    this.serverIdent = serverIdent;
    this.referenceUpdated = referenceUpdated;
    this.createdListeners = createdListeners;
    this.siteAdmin = siteAdmin;
  }

  public Project createProject(CreateProjectArgs args)
      throws BadRequestException, ResourceConflictException, IOException, ConfigInvalidException {
    final Project.NameKey nameKey = args.getProject();
    // HEAD target: refs/meta/config for a permissions-only project, otherwise the first requested
    // branch, so branch must then hold at least one entry. Example: branches [refs/heads/main,
    // refs/heads/dev] make HEAD point to refs/heads/main.
    final String head = args.permissionsOnly ? RefNames.REFS_CONFIG : args.branch.get(0);
    try {
      try (Repository repo = repoManager.openRepository(nameKey)) {
        // A repository that opens and has an object database is an existing project; one that does
        // not open falls through to creation.
        if (repo.getObjectDatabase().exists()) {
          throw new ResourceConflictException("project \"" + nameKey + "\" exists");
        }
      } catch (RepositoryNotFoundException e) {
        // It does not exist, so it can be created.
      }
      // Exceptions from createRepository reach the outer catches: a name clashing by case with
      // another project, or a name the manager rejects.
      try (Repository repo = repoManager.createRepository(nameKey)) {
        RefUpdate u = repo.updateRef(Constants.HEAD);
        // HEAD becomes a symbolic link to the chosen ref even though that ref may not exist yet;
        // no reflog entry is written.
        u.disableRefLog();
        u.link(head);

        // Runs before the empty commits and before the listeners fire, so by then the project is
        // known to ProjectCache with its settings.
        createProjectConfig(args);

        // Permissions-only projects get no branch commits, whatever createEmptyCommit says.
        if (!args.permissionsOnly && args.createEmptyCommit) {
          createEmptyCommits(repo, nameKey, args.branch);
        }

        fire(nameKey, head);
        // Reads the project back through the cache that createProjectConfig told about the new
        // name.
        return projectCache.get(nameKey).getProject();
      }
    } catch (RepositoryCaseMismatchException e) {
      throw new ResourceConflictException("Cannot create " + nameKey.get()
          + " because the name is already occupied by another project.");
    } catch (RepositoryNotFoundException badName) {
      throw new BadRequestException("invalid project name: " + nameKey);
    }
  }

  private void createProjectConfig(CreateProjectArgs args) throws IOException, ConfigInvalidException {
    // Starts from the config read from the new repository and changes only the fields below before
    // committing it.
    try (MetaDataUpdate md = metaDataUpdateFactory.create(args.getProject())) {
      ProjectConfig config = ProjectConfig.read(md);

      Project newProject = config.getProject();
      newProject.setDescription(args.projectDescription);
      // An explicit submit type wins; null falls back to the repository's configured default for
      // this project name.
      newProject.setSubmitType(MoreObjects.firstNonNull(args.submitType,
          repositoryCfg.getDefaultSubmitType(args.getProject())));
      newProject.setUseContributorAgreements(args.contributorAgreements);
      newProject.setUseSignedOffBy(args.signedOffBy);
      newProject.setUseContentMerge(args.contentMerge);
      newProject.setCreateNewChangeForAllNotInTarget(args.newChangeForAllNotInTarget);
      newProject.setRequireChangeID(args.changeIdRequired);
      newProject.setMaxObjectSizeLimit(args.maxObjectSizeLimit);
      // Without a new parent the config keeps the parent it was read with.
      if (args.newParent != null) {
        newProject.setParentName(args.newParent.getProject().getNameKey());
      }

      if (args.ownerIds != null && !args.ownerIds.isEmpty()) {
        AccessSection all = config.getAccessSection(AccessSection.ALL, true);
        for (AccountGroup.UUID ownerId : args.ownerIds) {
          GroupDescription.Basic g = groupBackend.get(ownerId);
          if (g != null) {
            GroupReference group = config.resolve(GroupReference.forGroup(g));
            all.getPermission(Permission.OWNER, true).add(new PermissionRule(group));
          }
        }
      }

      md.setMessage("Created project\n");
      config.commit(md);
      md.getRepository().setGitwebDescription(args.projectDescription);
    }
    // Tells the cache about the new name so that the later projectCache.get finds it.
    projectCache.onCreateProject(args.getProject());
  }

  private void createEmptyCommits(Repository repo, Project.NameKey project, List<String> refs)
      throws IOException {
    try (ObjectInserter oi = repo.newObjectInserter()) {
      CommitBuilder cb = new CommitBuilder();
      // All refs share one commit whose tree is the empty tree, so it holds no files.
      cb.setTreeId(oi.insert(Constants.OBJ_TREE, new byte[] {}));
      cb.setAuthor(metaDataUpdateFactory.getUserPersonIdent());
      cb.setCommitter(serverIdent);
      cb.setMessage("Initial empty repository\n");

      ObjectId id = oi.insert(cb);
      oi.flush();

      for (String ref : refs) {
        RefUpdate ru = repo.updateRef(ref);
        ru.setNewObjectId(id);
        RefUpdate.Result result = ru.update();
        // Only NEW counts as success; a ref that already exists or is rejected aborts with an
        // IOException naming the ref and the result, and refs created before it stay in place.
        if (result != RefUpdate.Result.NEW) {
          throw new IOException(String.format("Failed to create ref \"%s\": %s", ref, result.name()));
        }
        // One ref-updated event per created ref, credited to the site admin.
        referenceUpdated.fire(project, ru, ReceiveCommand.Type.CREATE, siteAdmin.get().getAccount());
      }
    } catch (IOException e) {
      // Logged with the project name, then rethrown so createProject fails.
      LOG.error("Cannot create empty commit for {}", project.get(), e);
      throw e;
    }
  }

  private void fire(Project.NameKey name, String head) {
    // Event fields are fixed: the project name, its HEAD target and notify-all.
    NewProjectCreatedListener.Event event = new NewProjectCreatedListener.Event() {
      @Override
      public String getProjectName() {
        return name.get();
      }

      @Override
      public String getHeadName() {
        return head;
      }

      @Override
      public NotifyHandling getNotify() {
        return NotifyHandling.ALL;
      }
    };
    for (NewProjectCreatedListener l : createdListeners) {
      // A listener's runtime failure is logged and the next listener still runs; the project stays
      // created.
      try {
        l.onNewProjectCreated(event);
      } catch (RuntimeException e) {
        LOG.warn("Failure in NewProjectCreatedListener", e);
      }
    }
  }
}

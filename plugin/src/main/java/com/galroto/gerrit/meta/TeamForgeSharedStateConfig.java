/*
 * Reads the shared state file into the update's TeamForgeSharedState. read wraps the update's own
 * state object and loads it, so once read returns, the values are visible through the update.
 * Committing always fails, because onSave throws.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

/**
 * Shared TeamForge state in the state file on refs/meta/teamforge of All-Projects: the version
 * ([version] id, name) and the service ids ([service "name"] id). Loading fills the
 * TeamForgeSharedState of the update; it is read only here.
 */
public class TeamForgeSharedStateConfig extends VersionedMetaData {
  private static final String STATE_FILE = "teamforge-shared.state";
  private static final String VERSION = "version";
  private static final String SERVICE = "service";
  private static final String ID = "id";
  private static final String NAME = "name";

  public static TeamForgeSharedStateConfig read(TeamForgeSharedStateUpdate update)
      throws IOException, ConfigInvalidException {
    TeamForgeSharedStateConfig r = new TeamForgeSharedStateConfig(update.getSharedState());
    r.load(update);
    return r;
  }

  private final TeamForgeSharedState state;

  private TeamForgeSharedStateConfig(TeamForgeSharedState state) {
    this.state = state;
  }

  @Override
  protected String getRefName() {
    return TeamForgeConfig.REF_TEAMFORGE;
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    Config cfg = readConfig(STATE_FILE);
    // A missing id gives null, and a missing name gives the null default passed to getEnum rather
    // than any Version constant.
    state.setVersion(cfg.getString(VERSION, null, ID),
        cfg.getEnum(TeamForgeVersionDiscoverer.Version.values(), VERSION, null, NAME, null));
    // Makes one call per service subsection; for example, [service "scm"] with id = s1 gives
    // setServiceId("scm", "s1"). With no subsections, no service id is set.
    for (String service : cfg.getSubsections(SERVICE)) {
      state.setServiceId(service, cfg.getString(SERVICE, service, ID));
    }
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
    // Every commit of this config ends here, so nothing is ever written back to the state file.
    throw new UnsupportedOperationException("The shared TeamForge state is read only");
  }
}

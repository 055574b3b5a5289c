/*
 * Supplies the parts AbstractAllProjectsEnsurer needs: the Registered Users system group, a
 * global-capabilities section with one stream-events rule for that group, a commit message and an
 * error log line. The base class merges these into All-Projects, and the injected flag can turn
 * the whole step off.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeEnsureStreamEventsForRegisteredUsers;
import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GlobalCapability;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.inject.Inject;

import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grants the stream events capability to registered users on All-Projects, unless
 * teamforge.ensureStreamEventsForRegisteredUsers is false.
 */
public class StreamEventsCapabilityEnsurer extends AbstractAllProjectsEnsurer {

    private static final Logger LOG = LoggerFactory.getLogger(StreamEventsCapabilityEnsurer.class);

    /**
     * Read once at injection. A change to the setting takes effect only in a new instance.
     */
    private final boolean ensure;

    @Inject
    StreamEventsCapabilityEnsurer(AllProjectsNameProvider allProjectsNameProvider,
                                  ProjectConfigurationChanger.Factory configChangerFactory,
                                  @GerritPersonIdent PersonIdent serverIdent,
                                  @TeamForgeEnsureStreamEventsForRegisteredUsers boolean ensure) {
        super(allProjectsNameProvider, configChangerFactory, serverIdent);
        this.ensure = ensure;
    }

    @Override
    public void ensure() {
        // When the flag is off nothing is read or written, and an existing grant stays in place;
        // it is not removed.
        if (ensure) {
            super.ensure();
        }
    }

    @Override
    protected GroupReference createGroupReference() {
        // Uses the fixed system UUID, so the reference is the same on every site. The name is used
        // for display and in the commit message.
        return new GroupReference(SystemGroupBackend.REGISTERED_USERS, "Registered Users");
    }

    @Override
    protected AccessSection createAccessSection(ProjectConfig config, GroupReference group) {
        // A fresh section that serves only as a template. merge copies its rule into the real
        // global-capabilities section of the config.
        AccessSection globalCaps = new AccessSection(AccessSection.GLOBAL_CAPABILITIES);
        globalCaps.getPermission(GlobalCapability.STREAM_EVENTS, true)
                .add(new PermissionRule(config.resolve(group)));
        return globalCaps;
    }

    @Override
    protected String formatCommitMessage(GroupReference group) {
        // Gives, for example, "streamEvents" capability granted to "Registered Users", ended by
        // the platform line separator from %n.
        return String.format("\"%s\" capability granted to \"%s\"%n",
                GlobalCapability.STREAM_EVENTS, group.getName());
    }

    @Override
    protected void logEnsureError(String projectName, GroupReference group, Exception e) {
        // The exception is the last argument with no placeholder left for it, so SLF4J logs its
        // stack trace.
        LOG.error("Cannot setup \"{}\" capability for project: {}",
                GlobalCapability.STREAM_EVENTS, projectName, e);
    }
}

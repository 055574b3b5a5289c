/*
 * Registers the notifiers for scheduled runs with Gerrit's dynamic-set mechanism. It first
 * declares the set of DroppingSchedulerNotifier, then passes ten run classes to the inherited
 * helper bindDroppingSchedulerNotifier, one call per run type.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ReplicationStatusRun;
import com.galroto.gerrit.concurrency.DroppingSchedulerNotifier;
import com.galroto.gerrit.concurrency.ExternalSystemRefreshRun;
import com.galroto.gerrit.concurrency.FullSyncRun;
import com.galroto.gerrit.concurrency.ProjectRefreshRun;
import com.galroto.gerrit.concurrency.RepoRefreshRun;
import com.galroto.gerrit.concurrency.RoleRefreshRun;
import com.galroto.gerrit.concurrency.SshKeysRefreshRun;
import com.galroto.gerrit.concurrency.TeamRefreshRun;
import com.galroto.gerrit.concurrency.UserGroupRefreshRun;
import com.galroto.gerrit.concurrency.UserRefreshRun;
import com.google.gerrit.extensions.registration.DynamicSet;

public class NotificationStatsModule extends DynamicSetModule {
    @Override
    protected void configure() {
        // Declaring the set makes DynamicSet<DroppingSchedulerNotifier> injectable even if nothing
        // is added to it; each call below registers one run class through the inherited helper.
        DynamicSet.setOf(binder(), DroppingSchedulerNotifier.class);
        bindDroppingSchedulerNotifier(FullSyncRun.class);
        bindDroppingSchedulerNotifier(RepoRefreshRun.class);
        bindDroppingSchedulerNotifier(RoleRefreshRun.class);
        bindDroppingSchedulerNotifier(UserRefreshRun.class);
        bindDroppingSchedulerNotifier(SshKeysRefreshRun.class);
        bindDroppingSchedulerNotifier(UserGroupRefreshRun.class);
        bindDroppingSchedulerNotifier(ProjectRefreshRun.class);
        bindDroppingSchedulerNotifier(ReplicationStatusRun.class);
        bindDroppingSchedulerNotifier(TeamRefreshRun.class);
        bindDroppingSchedulerNotifier(ExternalSystemRefreshRun.class);
    }
}

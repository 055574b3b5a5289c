/*
 * Stores a single SSH public key for an account in the All-Users repository, then evicts that
 * user's entry from the SSH key cache. set() loads the account's authorized keys through a
 * MetaDataUpdate, replaces them with the one key, commits into a batch ref update and executes the
 * batch. The key is reported as stored only when every ref command succeeded. Failures are logged
 * and returned as false rather than thrown.
 */
package com.galroto.gerrit.replication.slave;

import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountSshKey;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.account.VersionedAuthorizedKeys;
import com.google.gerrit.server.config.AllUsersName;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.GitRepositoryManager;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.ssh.SshKeyCache;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.BatchRefUpdate;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SshPublicKeySetter {
  private static final Logger LOG = LoggerFactory.getLogger(SshPublicKeySetter.class);

  private final SshKeyCache sshKeyCache;
  private final GitRepositoryManager repoManager;
  private final AllUsersName allUsersName;
  private final PersonIdent serverUser;

  @Inject
  SshPublicKeySetter(SshKeyCache sshKeyCache,
                     GitRepositoryManager repoManager,
                     AllUsersName allUsersName,
                     @GerritPersonIdent PersonIdent serverUser) {
    this.sshKeyCache = sshKeyCache;
    this.repoManager = repoManager;
    this.allUsersName = allUsersName;
    this.serverUser = serverUser;
  }

  boolean set(Account account, String sshPublicKey) {
    try (Repository git = repoManager.openRepository(allUsersName);
         RevWalk rw = new RevWalk(git)) {

      BatchRefUpdate bru = git.getRefDatabase().newBatchUpdate();
      // The key gets sequence number 1 and is trimmed of surrounding whitespace, such as a
      // trailing newline.
      AccountSshKey key = new AccountSshKey(new AccountSshKey.Id(account.getId(), 1), sshPublicKey.trim());
      // GitReferenceUpdated.DISABLED means no ref-updated event is fired for this write.
      MetaDataUpdate md = new MetaDataUpdate(GitReferenceUpdated.DISABLED,
          allUsersName, git, bru);
      VersionedAuthorizedKeys authorizedKeys = new VersionedAuthorizedKeys(new VersionedAuthorizedKeys.SimpleSshKeyCreator(), account.getId());

      md.getCommitBuilder().setAuthor(serverUser);
      md.getCommitBuilder().setCommitter(serverUser);
      // Loaded before setKeys so the commit is built on the account's current keys; setKeys with a
      // singleton leaves only this one key.
      authorizedKeys.load(md);
      authorizedKeys.setKeys(Collections.singleton(key));
      authorizedKeys.commit(md);
      // commit() only queues the ref change in the batch; nothing reaches the repository until
      // execute runs here.
      bru.execute(rw, NullProgressMonitor.INSTANCE);
      for (ReceiveCommand cmd : bru.getCommands()) {
        if (cmd.getResult() != ReceiveCommand.Result.OK) {
          LOG.error(String.format("Cannot set key for user with name: %s: %s",
              account.getUserName(), cmd.getResult()));
          return false;
        }
      }

      // Evicted only after success, so the next lookup reads the new key.
      sshKeyCache.evict(account.getUserName());

      return true;
    } catch (ConfigInvalidException | IOException e) {
      LOG.error(String.format("Cannot set key for user with name: %s", account.getUserName()), e);
      return false;
    }
  }
}

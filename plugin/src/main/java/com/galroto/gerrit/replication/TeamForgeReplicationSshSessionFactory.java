/*
 * Gives JGit an SshSessionFactory whose sessions authenticate through this plugin's user info and
 * identity repository. The factory reads the identity file from Gerrit's site ssh_rsa path. get
 * delegates to a Guice provider for the @Singleton implementation, so callers share one factory.
 * In getJSch, the incoming host is wrapped in ReplicationHost, which forwards the host settings it
 * overrides to the original host and replaces only the identity file.
 */
package com.galroto.gerrit.replication;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.util.FS;

public class TeamForgeReplicationSshSessionFactory implements Provider<SshSessionFactory> {
  private final Provider<ReplicationSshSessionFactoryImpl> sessionProvider;

  @Inject
  TeamForgeReplicationSshSessionFactory(final Provider<ReplicationSshSessionFactoryImpl> provider) {
    this.sessionProvider = provider;
  }

  @Override
  public SshSessionFactory get() {
    return sessionProvider.get();
  }

  @Singleton
  static class ReplicationSshSessionFactoryImpl extends JschConfigSessionFactory {
    private final SitePaths sitePaths;
    private final ReplicationUserInfo userInfo;
    private final ReplicationIdentityRepository identityRepo;

    @Inject
    ReplicationSshSessionFactoryImpl(final SitePaths paths,
                                     final ReplicationUserInfo userInfo,
                                     final ReplicationIdentityRepository repository) {
      this.sitePaths = paths;
      this.userInfo = userInfo;
      this.identityRepo = repository;
    }

    @Override
    protected void configure(final OpenSshConfig.Host host, final Session session) {
      session.setUserInfo(this.userInfo);
      session.setIdentityRepository(this.identityRepo);
    }

    @Override
    protected JSch getJSch(final OpenSshConfig.Host host, final FS fs) throws JSchException {
      // The host is wrapped before super.getJSch runs, so the JSch instance built by the parent
      // sees the site key path as its identity file instead of the one from the user's SSH config.
      return super.getJSch(new ReplicationHost(host, this.sitePaths.ssh_rsa), fs);
    }

  }

  /**
   * Delegating host: host name, port, user, authentication preferences, host key checking, batch
   * mode and connection attempts come from src, and only getIdentityFile differs.
   */
  private static class ReplicationHost extends OpenSshConfig.Host {
    private final OpenSshConfig.Host src;
    private final File identityFile;

    ReplicationHost(final OpenSshConfig.Host source, final Path identityFile) {
      this.src = source;
      // Converted to File once, because getIdentityFile must return a File.
      this.identityFile = identityFile.toFile();
    }

    @Override
    public int getConnectionAttempts() {
      return this.src.getConnectionAttempts();
    }

    @Override
    public String getHostName() {
      return this.src.getHostName();
    }

    @Override
    public File getIdentityFile() {
      return this.identityFile;
    }

    @Override
    public int getPort() {
      return this.src.getPort();
    }

    @Override
    public String getPreferredAuthentications() {
      return this.src.getPreferredAuthentications();
    }

    @Override
    public String getStrictHostKeyChecking() {
      return this.src.getStrictHostKeyChecking();
    }

    @Override
    public String getUser() {
      return this.src.getUser();
    }

    @Override
    public boolean isBatchMode() {
      return this.src.isBatchMode();
    }

  }

}

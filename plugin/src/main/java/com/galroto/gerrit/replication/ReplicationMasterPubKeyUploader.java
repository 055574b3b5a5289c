/*
 * Publishes the site's SSH public key into the external system record held by the SCM SOAP
 * service. upload fetches that record, makes sure it has an adapter parameter list, and writes the
 * key under "PublicKey", replacing an existing entry or appending a new one. It fills in a default
 * description when none is set and sends the whole record back. The outcome is a Status value: the
 * fetch failing gives READ_FAILED and the save failing gives UPLOAD_FAILED. The key text itself
 * comes from ServerPublicKeyProvider, which reads the '.pub' file in full.
 */
package com.galroto.gerrit.replication;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads replication master system's (or a.k.a. Gerrit) ssh public key to
 * TeamForge as the "PublicKey" adapter parameter of the external system.
 * The SSH public key is read from the site's ssh_rsa key path with a '.pub' suffix.
 */
class ReplicationMasterPubKeyUploader {

  /**
   * The adapter parameter name is matched exactly and case-sensitively against the existing names.
   */
  static final String PUBLIC_KEY = "PublicKey";
  static final String SYSTEM_DESCRIPTION = "Git Integration";

  private static final Logger LOG = LoggerFactory.getLogger(ReplicationMasterPubKeyUploader.class);
  private final ScmSoap scmSoap;
  private final ServerPublicKeyProvider pubKeyProvider;

  public enum Status {
    SUCCESS,
    READ_FAILED,
    UPLOAD_FAILED;
  }

  @Inject
  ReplicationMasterPubKeyUploader(ScmSoap scmSoap, ServerPublicKeyProvider pubKeyProvider) {
    this.scmSoap = scmSoap;
    this.pubKeyProvider = pubKeyProvider;
  }

  Status upload() {
    Response<ExternalSystemSoapDO> externalSystemResp = scmSoap.getExternalSystem();
    // Without a fetched record there is nothing to modify, so no upload is attempted.
    if (!externalSystemResp.payload().isPresent()) {
      Response.logError(LOG, externalSystemResp,
          "Unable to get external system data from TeamForge to upload master replication SSH key.");
      return Status.READ_FAILED;
    }

    ExternalSystemSoapDO systemData = externalSystemResp.payload().get();
    // All edits are made in place on the fetched object, so the save below sends the key together
    // with every other field as it was read.
    setServerPublicKeyParam(getAdapterParams(systemData));
    if (Strings.isNullOrEmpty(systemData.getSystemDescription())) {
      systemData.setSystemDescription(SYSTEM_DESCRIPTION);
    }

    final Response<Void> resp = scmSoap.setExternalSystemData(systemData);
    // Failure is decided only by whether the response carries an exception.
    if (resp.exception().isPresent()) {
      Response.logError(LOG, resp,
          "Unable to set external system data in TeamForge while uploading master replication SSH key.");
      return Status.UPLOAD_FAILED;
    }

    LOG.info("Uploaded server public key to TeamForge");
    return Status.SUCCESS;
  }

  private SoapNamedValues getAdapterParams(ExternalSystemSoapDO systemData) {
    // Empty name and value arrays are installed so the key setter always has arrays to scan and
    // will simply append.
    if (systemData.getAdapterParams() == null) {
      SoapNamedValues values = new SoapNamedValues();
      values.setNames(new String[]{});
      values.setValues(new String[]{});
      systemData.setAdapterParams(values);
    }
    return systemData.getAdapterParams();
  }

  /**
   * The names and values arrays are treated as parallel, so index i in one matches index i in the
   * other. For example, names ["A"] and values ["x"] become names ["A","PublicKey"] and values
   * ["x",key].
   */
  private void setServerPublicKeyParam(SoapNamedValues adapterParams) {
    String[] names = adapterParams.getNames();
    for (int i = 0; i < names.length; i++) {
      if (PUBLIC_KEY.equals(names[i])) {
        // Only the first matching name is updated, and the method returns at once without
        // appending anything.
        adapterParams.getValues()[i] = pubKeyProvider.get();
        return;
      }
    }
    // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before a new entry
    // is added.
    List<String> newNames = new ArrayList<>(Arrays.asList(names));
    newNames.add(PUBLIC_KEY);
    adapterParams.setNames(newNames.toArray(new String[newNames.size()]));

    List<String> newValues = new ArrayList<>(Arrays.asList(adapterParams.getValues()));
    newValues.add(pubKeyProvider.get());
    adapterParams.setValues(newValues.toArray(new String[newValues.size()]));
  }

  static class ServerPublicKeyProvider {
    private final static String UTF8 = StandardCharsets.UTF_8.name();

    private final SitePaths sitePaths;
    private final GerritKiller gerritKiller;

    @Inject
    ServerPublicKeyProvider(SitePaths sitePaths, GerritKiller gerritKiller) {
      this.sitePaths = sitePaths;
      this.gerritKiller = gerritKiller;
    }

    /**
     * Returns the whole content of the ssh_rsa path plus ".pub" as one string, read as UTF-8.
     */
    String get() {
      File sshRsa = sitePaths.ssh_rsa.toFile();
      File pubKeyFile = new File(sshRsa.getAbsolutePath() + ".pub");

      if (!pubKeyFile.exists() || !pubKeyFile.canRead()) {
        // The missing-file message is reported through gerritKiller, and the code still goes on to
        // try opening the file.
        gerritKiller.execute("Cannot read server public key file: " + sshRsa.getAbsolutePath());
      }
      try (Scanner s = new Scanner(pubKeyFile, UTF8)) {
        // The "\z" delimiter matches only at the end of input, so a single next() returns the
        // entire file content.
        return s.useDelimiter("\\z").next();
      } catch (FileNotFoundException e) {
        gerritKiller.execute("Cannot read server public key file: " + sshRsa.getAbsolutePath());
        return null;
      }
    }
  }
}

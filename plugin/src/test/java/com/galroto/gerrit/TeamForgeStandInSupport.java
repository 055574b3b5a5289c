package com.galroto.gerrit;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gerrit.server.config.SitePaths;
import com.google.gerrit.server.securestore.SecureStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

import teamforge.standin.TeamForgeStandIn;

/**
 * Set-up shared by the in-process Gerrit tests against the TeamForge stand-in: its data file, the
 * settings that point a plugin at it, and what the sync plugin's init step leaves in the site.
 */
public final class TeamForgeStandInSupport {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private TeamForgeStandInSupport() {
    }

    /** The stand-in's example data in the source tree, from the plugin module or the root. */
    public static Path exampleData() {
        // Tries the basedir system property (or "." when it is unset), then the working directory,
        // then its parent. In each it looks for the data path relative to the plugin module and
        // relative to the repository root, so six candidates in all, and the first that exists
        // wins.
        for (String dir : new String[] {System.getProperty("basedir", "."), ".", ".."}) {
            for (String rel : new String[] {"stubs/teamforge/data/example.json",
                    "../stubs/teamforge/data/example.json"}) {
                Path p = Paths.get(dir, rel);
                if (Files.exists(p)) {
                    return p;
                }
            }
        }
        // Reached only when none of the six candidate paths exists.
        throw new IllegalStateException("TeamForge stand-in example data not found");
    }

    /** The example data, parsed, for a test to change before the stand-in serves it. */
    public static JsonObject exampleJson() throws IOException {
        // Reads and parses the file anew on each call, so a caller may change the returned object
        // without touching the file or another caller's object. A top-level value that is not an
        // object makes getAsJsonObject throw.
        return new JsonParser().parse(new String(Files.readAllBytes(exampleData()), UTF_8)).getAsJsonObject();
    }

    /** A copy of the example data of the test's own, which the stand-in reloads when it changes. */
    public static Path copyExampleData() throws IOException {
        // Each call makes a new uniquely named temp file, so tests that edit their data never
        // share it. REPLACE_EXISTING is needed because createTempFile has already created the
        // empty target, and a plain copy would fail on it.
        Path data = Files.createTempFile("teamforge-standin", ".json");
        Files.copy(exampleData(), data, StandardCopyOption.REPLACE_EXISTING);
        return data;
    }

    /** A new data file holding the given data. */
    public static Path writeData(JsonObject data) throws IOException {
        Path file = Files.createTempFile("teamforge-standin", ".json");
        // Writes the compact toString form of the JSON as UTF-8.
        Files.write(file, data.toString().getBytes(UTF_8));
        return file;
    }

    /** The stand-in on a free port, serving the data file. */
    public static TeamForgeStandIn startStandIn(Path data) throws Exception {
        TeamForgeStandIn standIn = new TeamForgeStandIn(0, data);
        standIn.start();
        return standIn;
    }

    /** A port on this machine that nothing listens on yet. */
    public static int freePort() throws IOException {
        // Binds an ephemeral port, reads its number and closes the socket on return. The port is
        // then free but not reserved, and another process may take it before the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The URL a server of the plugins listens on, given its port. */
    public static String listenUrl(int port) {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Gerrit settings with teamforge.url, soap and username pointing at the stand-in's port. */
    public static Config standInConfig(int port) {
        // The REST and SOAP settings both get the same address without a trailing slash. The
        // username is the one whose password writeSecureConfig and storePassword set.
        String url = "http://127.0.0.1:" + port;
        Config cfg = new Config();
        cfg.setString("teamforge", null, "url", url);
        cfg.setString("teamforge", null, "soap", url);
        cfg.setString("teamforge", null, "username", "admin");
        return cfg;
    }

    /**
     * Before the server starts: etc/secure.config of the site folder with the integration user's
     * password and the shared secret.
     */
    public static void writeSecureConfig(File siteDir) throws IOException {
        // The text is git-config syntax under the teamforge section, and write creates the etc
        // folder when it is missing.
        write(new File(siteDir, "etc/secure.config"),
                "[teamforge]\n  password = admin\n  scmSharedSecret = stand-in-secret\n");
    }

    /**
     * teamforge-integration.config beside the site's repositories (the test server's
     * gerrit.basePath is "git"), holding only this Gerrit's external system.
     */
    public static void writeIntegrationConfig(SitePaths sitePaths) throws IOException {
        // Overwrites any file already there, so externalSystemId is then its only key.
        write(sitePaths.resolve("git").resolve("teamforge-integration.config").toFile(),
                "[teamforge]\n  externalSystemId = exsy1001\n");
    }

    /** After the server starts: the integration user's password in its secure store. */
    public static void storePassword(SitePaths sitePaths, SecureStore secureStore) throws IOException {
        // Creates the site's etc folder first; createDirectories does nothing when the folder
        // already exists.
        Files.createDirectories(sitePaths.etc_dir);
        secureStore.set("teamforge", null, "password", "admin");
    }

    /**
     * teamforge-integration.config beside the site's repositories, loaded with what it holds and
     * this Gerrit's external system set in it; the caller saves it.
     */
    public static FileBasedConfig integrationConfig(SitePaths sitePaths) throws Exception {
        // Unlike writeIntegrationConfig, this keeps the keys already in the file and sets only
        // externalSystemId.
        File integration = sitePaths.resolve("git").resolve("teamforge-integration.config").toFile();
        // Creating the git folder lets the caller's later save succeed even when the folder does
        // not exist yet.
        integration.getParentFile().mkdirs();
        FileBasedConfig cfg = new FileBasedConfig(integration, FS.DETECTED);
        // On a missing file JGit's load leaves the config empty instead of failing.
        cfg.load();
        cfg.setString("teamforge", null, "externalSystemId", "exsy1001");
        return cfg;
    }

    private static void write(File file, String text) throws IOException {
        // The result of mkdirs is ignored, so an existing folder is fine; Files.write then creates
        // the file or truncates it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }
}

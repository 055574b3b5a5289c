/*
 * Answers each TeamForge SOAP operation from the JSON data held in a Store rather than from a live
 * server. call routes by service name to one handler per service. Each handler first checks
 * argument 0 and then reads or edits the store's lists: argument 0 is a session id, except for
 * login calls and for ScmListener, where it is the shared secret. Results are JSON shaped like the
 * SDK's data objects, with lists wrapped in dataRows. Unknown ids, sessions or operations throw a
 * Fault.
 */
package teamforge.standin;

import static teamforge.standin.Store.array;
import static teamforge.standin.Store.bool;
import static teamforge.standin.Store.contains;
import static teamforge.standin.Store.find;
import static teamforge.standin.Store.str;
import static teamforge.standin.Store.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stands in for the TeamForge SOAP services (GalroTo, SimpleFileStorageApp, ScmApp, RbacApp,
 * TeamApp, DiscussionApp, IntegrationDataApp) and the private ScmListener service: each operation
 * the plugins call, computed from the data in the store. Arguments arrive in the order of the SDK
 * interface methods; ScmListener operations take the shared secret first.
 */
class SoapOperations {

    private static final List<String> ACCESS_LEVELS = Arrays.asList("PUBLIC", "GATED", "PRIVATE");
    private static final Pattern ARTIFACT_ID = Pattern.compile("\\b[a-z]+\\d{4,}\\b");

    private final Store store;

    SoapOperations(Store store) {
        this.store = store;
    }

    /** Runs one operation; the store's lock is held by the caller. */
    JsonElement call(String service, String op, JsonArray args) {
        switch (service) {
            case "GalroTo":
                return galroTo(op, new Args(args));
            case "SimpleFileStorageApp":
                return fileStorage(op, new Args(args));
            case "ScmApp":
                return scm(op, new Args(args));
            case "RbacApp":
                return rbac(op, new Args(args));
            case "TeamApp":
                return team(op, new Args(args));
            case "DiscussionApp":
                return discussion(op, new Args(args));
            case "IntegrationDataApp":
                return integrationData(op, new Args(args));
            case "ScmListener":
                return scmListener(op, new Args(args));
            default:
                throw new Fault("Server.NoService", "The AXIS engine could not find a target service to invoke!  targetService is " + service);
        }
    }

    private JsonElement galroTo(String op, Args a) {
        switch (op) {
            case "getApiVersion":
                return store.object("server").has("apiVersion")
                    ? store.object("server").get("apiVersion") : JsonNull.INSTANCE;
            case "login": {
                JsonObject u = find(store.list("users"), "username", a.s(0));
                if (u == null || !"Active".equals(str(u, "status")) || a.s(1) == null
                        || !a.s(1).equals(str(u, "password"))) {
                    throw Fault.loginFailed();
                }
                return new JsonPrimitive(newSession(a.s(0)));
            }
            case "loginWithToken": {
                JsonObject u = find(store.list("users"), "username", a.s(0));
                if (u == null || !"Active".equals(str(u, "status")) || !contains(u, "ssoTokens", a.s(1))) {
                    throw Fault.loginFailed();
                }
                return new JsonPrimitive(newSession(a.s(0)));
            }
            case "logoff":
                store.object("sessions").remove(a.s(1));
                return JsonNull.INSTANCE;
            case "getUserSessionBySoapId":
                return new JsonPrimitive(newSession(session(a.s(0))));
            default:
                break;
        }
        session(a.s(0));
        switch (op) {
            case "listSiteWideLinkedApps":
                return linkedApps(null);
            case "listProjectLinkedApps":
                store.get("projects", "project", a.s(1));
                return linkedApps(a.s(1));
            case "createSiteWideLinkedApp":
                return new JsonPrimitive(addLinkedApp(null, a.s(1), a.s(2), a.s(3), a.b(4), null));
            case "createProjectLinkedApp":
                store.get("projects", "project", a.s(1));
                return new JsonPrimitive(addLinkedApp(a.s(1), a.s(2), a.s(3), "new", a.b(7), a.s(4)));
            case "getLinkedApplicationData": {
                JsonObject app = store.get("linkedApps", "linked application", a.s(1));
                JsonObject d = pick(app, "id", "title", "applicationUrl", "applicationType");
                d.addProperty("singleSignonEnabled", bool(app, "singleSignOn"));
                return d;
            }
            case "setLinkedApplicationData": {
                JsonObject d = a.o(1);
                JsonObject app = store.get("linkedApps", "linked application", str(d, "id"));
                copy(d, app, "title", "applicationUrl", "applicationType");
                app.addProperty("singleSignOn", bool(d, "singleSignonEnabled"));
                return JsonNull.INSTANCE;
            }
            case "deleteLinkedApp":
                store.list("linkedApps").remove(store.get("linkedApps", "linked application", a.s(1)));
                return JsonNull.INSTANCE;
            case "getUserData":
                return userDO(store.user(a.s(1)));
            case "getUserByEmail": {
                JsonObject u = find(store.list("users"), "email", a.s(1));
                if (u == null) {
                    throw Fault.noSuchObject("user with email", a.s(1));
                }
                return userDO(u);
            }
            case "getUserGroupListForUser":
                store.user(a.s(1));
                return rows(groupsOf(a.s(1)), "id", "fullName");
            case "getUserGroupList":
                return rows(objects(store.list("userGroups")), "id", "fullName");
            case "getUserGroupData":
                return pick(store.get("userGroups", "user group", a.s(1)), "id", "fullName");
            case "getProjectData":
                return projectDO(store.get("projects", "project", a.s(1)));
            case "getProjectByPath": {
                JsonObject p = find(store.list("projects"), "path", a.s(1));
                if (p == null) {
                    throw Fault.noSuchObject("project path", a.s(1));
                }
                return projectDO(p);
            }
            case "getProjectAccessLevel":
                return new JsonPrimitive(ACCESS_LEVELS.indexOf(
                    str(store.get("projects", "project", a.s(1)), "accessLevel")));
            case "getProjectList":
                return rows(objects(store.list("projects")), "id", "title", "path");
            case "getProjectListForUser":
                store.user(a.s(1));
                return rows(projectsOf(a.s(1), a.b(3)), "id", "title", "path");
            case "createProject": {
                if (find(store.list("projects"), "path", "projects." + a.s(1)) != null) {
                    throw new Fault("DuplicateObjectFault", "Project already exists: " + a.s(1));
                }
                JsonObject p = new JsonObject();
                p.addProperty("id", store.newId("projects", "proj"));
                p.addProperty("title", a.s(2));
                p.addProperty("path", "projects." + a.s(1));
                p.addProperty("description", a.s(3));
                p.addProperty("accessLevel", "PUBLIC");
                store.list("projects").add(p);
                return projectDO(p);
            }
            case "hasPermission":
            case "hasGeneralPermission":
                return new JsonPrimitive(hasPermission(a.s(1), a.s(2), a.s(3), a.s(4)));
            default:
                throw noSuchOperation(op);
        }
    }

    private JsonElement fileStorage(String op, Args a) {
        session(a.s(0));
        JsonObject files = store.object("files");
        switch (op) {
            case "startFileUpload": {
                String key = "file" + UUID.randomUUID().toString().replace("-", "");
                JsonObject f = new JsonObject();
                f.addProperty("content", "");
                f.addProperty("complete", false);
                files.add(key, f);
                return new JsonPrimitive(key);
            }
            case "write": {
                JsonObject f = upload(files, a.s(1));
                byte[] old = Base64.getDecoder().decode(str(f, "content"));
                byte[] add = Store.GSON.fromJson(a.get(2), byte[].class);
                byte[] all = Arrays.copyOf(old, old.length + add.length);
                System.arraycopy(add, 0, all, old.length, add.length);
                f.addProperty("content", Base64.getEncoder().encodeToString(all));
                return JsonNull.INSTANCE;
            }
            case "endFileUpload":
                upload(files, a.s(1)).addProperty("complete", true);
                return JsonNull.INSTANCE;
            default:
                throw noSuchOperation(op);
        }
    }

    private JsonElement scm(String op, Args a) {
        session(a.s(0));
        switch (op) {
            case "addExternalSystem": {
                JsonObject sys = new JsonObject();
                sys.addProperty("id", store.newId("externalSystems", "exsy"));
                sys.addProperty("adapterType", a.s(1));
                sys.addProperty("title", a.s(2));
                sys.addProperty("systemDescription", a.s(3));
                sys.add("adapterParams", a.o(4));
                store.list("externalSystems").add(sys);
                return sys.get("id");
            }
            case "getExternalSystem":
                return pick(store.get("externalSystems", "external system", a.s(1)),
                    "id", "adapterParams", "systemDescription");
            case "setExternalSystemData": {
                JsonObject d = a.o(1);
                copy(d, store.get("externalSystems", "external system", str(d, "id")),
                    "adapterParams", "systemDescription");
                return JsonNull.INSTANCE;
            }
            case "getAuthorizedKeys": {
                StringBuilder keys = new StringBuilder();
                for (JsonObject u : objects(store.list("users"))) {
                    if ("Active".equals(str(u, "status"))) {
                        keys.append(sshKeys(u));
                    }
                }
                return new JsonPrimitive(keys.toString());
            }
            case "getAuthorizedKeysForUser":
                return new JsonPrimitive(sshKeys(store.user(a.s(1))));
            case "getRepositoryDataById":
                return repositoryDO(store.get("repositories", "repository", a.s(1)), false);
            case "getRepository2DataById":
                return repositoryDO(store.get("repositories", "repository", a.s(1)), true);
            case "setRepositoryData": {
                JsonObject d = a.o(1);
                JsonObject repo = store.get("repositories", "repository", str(d, "id"));
                copy(d, repo, "title", "description", "idRequiredOnCommit");
                JsonObject params = new JsonObject();
                if (d.get("parameters") != null && d.get("parameters").isJsonArray()) {
                    for (JsonObject p : objects(d.getAsJsonArray("parameters"))) {
                        params.add(str(p, "paramKey"), p.get("paramValue"));
                    }
                }
                repo.add("parameters", params);
                return JsonNull.INSTANCE;
            }
            case "getRepositoryListForExternalSystem":
                store.get("externalSystems", "external system", a.s(1));
                return repositoryRows(where(store.list("repositories"), "systemId", a.s(1)));
            case "getRepositoryList":
                store.get("projects", "project", a.s(1));
                return repositoryRows(where(store.list("repositories"), "projectId", a.s(1)));
            case "getReplicaListForExternalSystem":
                store.get("externalSystems", "external system", a.s(1));
                return rows(where(store.list("replicas"), "externalSystemId", a.s(1)), "id");
            case "getReplicaRepositoryList":
                return rows(objects(array(replica(a.s(1)), "repositories")), "repositoryId", "status");
            case "getReplicaData":
                return pick(replica(a.s(1)), "id", "hostname", "port", "consolePort", "ssl");
            case "setReplicaData": {
                JsonObject d = a.o(1);
                copy(d, replica(str(d, "id")), "hostname", "port", "consolePort", "ssl");
                return JsonNull.INSTANCE;
            }
            case "getReplicableScmExternalSystemList2":
                return rows(where(store.list("externalSystems"), "adapterType", a.s(1)), "id", "title");
            case "getSCMCheckoutCommand": {
                JsonObject repo = store.get("repositories", "repository", a.s(1));
                JsonObject params = namedValues(store.get("externalSystems", "external system",
                    str(repo, "systemId")).getAsJsonObject("adapterParams"));
                return new JsonPrimitive(String.format("git clone ssh://%s@%s:%s/%s", a.s(2),
                    str(params, "SshHost"), str(params, "SshPort"), str(repo, "path")));
            }
            default:
                throw noSuchOperation(op);
        }
    }

    private JsonElement rbac(String op, Args a) {
        session(a.s(0));
        switch (op) {
            case "getRoleList":
                store.get("projects", "project", a.s(1));
                return roleRows(where(store.list("roles"), "projectId", a.s(1)));
            case "listClusters": {
                List<JsonObject> clusters = new ArrayList<>();
                for (JsonObject c : objects(array(store.get("roles", "role", a.s(1)), "clusters"))) {
                    JsonObject row = new JsonObject();
                    row.add("operationClusterName", c.get("name"));
                    row.addProperty("folderId", str(c, "folderId") == null ? "" : str(c, "folderId"));
                    clusters.add(row);
                }
                return rows(clusters);
            }
            case "getPendingRequestedRoles":
                store.get("projects", "project", a.s(1));
                return rows(where(store.list("roleRequests"), "projectId", a.s(1)));
            case "listRolePaths": {
                JsonObject role = store.get("roles", "role", a.s(1));
                JsonObject repo = store.get("repositories", "repository", a.s(2));
                JsonArray names = new JsonArray();
                JsonArray values = new JsonArray();
                for (JsonObject c : objects(array(role, "clusters"))) {
                    if (a.s(2).equals(str(c, "folderId"))) {
                        names.add(c.get("name"));
                        values.add(repo.get("path"));
                    }
                }
                JsonObject nv = new JsonObject();
                nv.add("names", names);
                nv.add("values", values);
                return nv;
            }
            case "getRoleGroupList": {
                JsonObject role = store.get("roles", "role", a.s(1));
                List<JsonObject> groups = new ArrayList<>();
                for (JsonObject g : objects(store.list("userGroups"))) {
                    if (contains(role, "groups", str(g, "id"))) {
                        groups.add(g);
                    }
                }
                return rows(groups, "id", "fullName");
            }
            case "getGlobalRoleList":
                return roleRows(where(store.list("roles"), "scope", "global"));
            case "getSiteWideRoleList":
                return roleRows(where(store.list("roles"), "scope", "siteWide"));
            case "getUserSiteWideRoleList": {
                store.user(a.s(1));
                List<JsonObject> roles = new ArrayList<>();
                for (JsonObject r : rolesOf(a.s(1), true, true)) {
                    if ("siteWide".equals(str(r, "scope"))) {
                        roles.add(r);
                    }
                }
                return roleRows(roles);
            }
            case "listClusterForDefaultAccessPermissions": {
                JsonObject project = store.get("projects", "project", a.s(1));
                return rows(objects(array(project, "defaultAccess")), "roleId", "userClass");
            }
            case "getRoleData":
                return pick(store.get("roles", "role", a.s(1)), "id", "title", "projectId", "roleType");
            default:
                throw noSuchOperation(op);
        }
    }

    private JsonElement team(String op, Args a) {
        session(a.s(0));
        switch (op) {
            case "getTeamListForProject": {
                store.get("projects", "project", a.s(1));
                List<JsonObject> teams = new ArrayList<>();
                for (JsonObject t : where(store.list("teams"), "projectId", a.s(1))) {
                    JsonObject row = pick(t, "id", "title", "projectId");
                    row.add("memberUserNames", t.get("members"));
                    teams.add(row);
                }
                return rows(teams);
            }
            case "getTeamData": {
                JsonObject t = store.get("teams", "team", a.s(1));
                JsonObject d = pick(t, "id", "title", "projectId");
                d.add("memberUserNames", t.get("members"));
                return d;
            }
            case "getTeamMemberList": {
                List<JsonObject> users = new ArrayList<>();
                for (JsonElement name : array(store.get("teams", "team", a.s(1)), "members")) {
                    JsonObject row = userDO(store.user(name.getAsString()));
                    row.add("userName", row.remove("username"));
                    users.add(row);
                }
                return rows(users);
            }
            default:
                throw noSuchOperation(op);
        }
    }

    private JsonElement discussion(String op, Args a) {
        String author = session(a.s(0));
        switch (op) {
            case "createTopic2": {
                JsonObject forum = store.get("forums", "forum", a.s(1));
                JsonObject topic = new JsonObject();
                topic.addProperty("id", newId("topc"));
                topic.addProperty("title", a.s(2));
                array(topic, "posts").add(post(author, a.s(2), a.s(3), a.s(5)));
                array(forum, "topics").add(topic);
                return pick(topic, "id", "title");
            }
            case "createPost2": {
                JsonObject topic = topicOfPost(a.s(1));
                JsonObject post = post(author, a.s(2), a.s(3), a.s(5));
                post.addProperty("parentId", a.s(1));
                array(topic, "posts").add(post);
                return pick(post, "id", "title");
            }
            case "getForumList2":
            case "getForumList": {
                store.get("projects", "project", a.s(1));
                return rows(where(store.list("forums"), "projectId", a.s(1)), "id", "title", "projectId");
            }
            case "getPostList":
                return rows(objects(array(topic(a.s(1)), "posts")), "id", "title");
            default:
                throw noSuchOperation(op);
        }
    }

    private JsonElement integrationData(String op, Args a) {
        session(a.s(0));
        switch (op) {
            case "getNamespaceId": {
                JsonObject ns = find(store.list("integrationData"), "namespace", a.s(1));
                if (ns == null) {
                    throw Fault.noSuchObject("namespace", a.s(1));
                }
                return ns.get("id");
            }
            case "getDataByKey": {
                JsonElement values = store.get("integrationData", "namespace", a.s(1)).get("values");
                JsonElement forObject = values == null ? null : values.getAsJsonObject().get(a.s(2));
                JsonElement value = forObject == null ? null : forObject.getAsJsonObject().get(a.s(3));
                return value == null ? JsonNull.INSTANCE : value;
            }
            default:
                throw noSuchOperation(op);
        }
    }

    private JsonElement scmListener(String op, Args a) {
        String secret = str(store.object("server"), "scmSharedSecret");
        if (secret != null && !secret.equals(a.s(0))) {
            throw new Fault("Server.userException", "Invalid shared secret");
        }
        switch (op) {
            case "getUserRoleList":
                store.user(a.s(1));
                return roleNames(rolesOf(a.s(1), true, false), false);
            case "getUserIndirectRoleList":
                store.user(a.s(1));
                return roleNames(rolesOf(a.s(1), false, true), false);
            case "getUserAllRoleAndGroupList":
            case "getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles": {
                store.user(a.s(1));
                boolean extended = op.endsWith("ParentProjectRoles");
                JsonArray names = roleNames(rolesOf(a.s(1), true, true), extended);
                for (JsonObject g : groupsOf(a.s(1))) {
                    names.add(g.get("id"));
                }
                return names;
            }
            case "getUsernameFromSession": {
                JsonElement user = store.object("sessions").get(a.s(1));
                if (user != null) {
                    return user;
                }
                for (JsonObject u : objects(store.list("users"))) {
                    if (contains(u, "ssoTokens", a.s(1))) {
                        return u.get("username");
                    }
                }
                throw Fault.noSuchObject("session", a.s(1));
            }
            case "isValidCommitMessage":
                return new JsonPrimitive(validateCommit(a.s(1), a.s(2), a.s(3), a.s(4)));
            case "createCommit": {
                JsonObject commit = new JsonObject();
                commit.addProperty("id", store.newId("commits", "cmmt"));
                String[] keys = {"systemId", "scmDirectory", "author", "comment", "files", "versions",
                    "operations", "refFilenames", "refVersions", "diff"};
                for (int i = 0; i < keys.length; i++) {
                    commit.add(keys[i], a.get(i + 1));
                }
                store.list("commits").add(commit);
                return commit.get("id");
            }
            case "addExternalSystemReplica": {
                session(a.s(1));
                store.get("externalSystems", "external system", a.s(2));
                JsonObject r = new JsonObject();
                r.addProperty("id", store.newId("replicas", "replica"));
                String[] keys = {"externalSystemId", "name", "description", "comment", "hostname",
                    "consolePort", "port", "ssl", "viewerContextPath"};
                for (int i = 0; i < keys.length; i++) {
                    r.add(keys[i], a.get(i + 2));
                }
                r.add("repositories", new JsonArray());
                store.list("replicas").add(r);
                return r.get("id");
            }
            case "notifyReplicationReset":
                session(a.s(1));
                replicaEvent(replica(a.s(2)), "reset", null, null);
                return JsonNull.INSTANCE;
            case "notifyReplicationStarted": {
                session(a.s(1));
                String token = "rtok" + UUID.randomUUID().toString().replace("-", "");
                replicaEvent(replica(a.s(2)), "started", a.s(3), token);
                return new JsonPrimitive(token);
            }
            case "notifyReplicationCompleted": {
                session(a.s(1));
                JsonObject event = replicaEvent(replica(a.s(2)), "completed", null, a.s(3));
                event.addProperty("succeeded", a.b(4));
                return JsonNull.INSTANCE;
            }
            default:
                throw noSuchOperation(op);
        }
    }

    private String newSession(String username) {
        String id = UUID.randomUUID().toString().replace("-", "");
        store.object("sessions").addProperty(id, username);
        return id;
    }

    /** The user of a session, or the fault for an unknown session id. */
    private String session(String sessionId) {
        JsonElement user = sessionId == null ? null : store.object("sessions").get(sessionId);
        if (user == null) {
            throw new Fault(Fault.INVALID_SESSION, "Invalid Session ID: " + sessionId);
        }
        return user.getAsString();
    }

    private static Fault noSuchOperation(String op) {
        return new Fault("Client", "No such operation '" + op + "'");
    }

    private JsonObject linkedApps(String projectId) {
        List<JsonObject> apps = new ArrayList<>();
        for (JsonObject app : where(store.list("linkedApps"), "projectId", projectId)) {
            JsonObject row = pick(app, "id", "title", "applicationUrl", "applicationType");
            row.addProperty("singleSignOnEnabled", bool(app, "singleSignOn"));
            apps.add(row);
        }
        return rows(apps);
    }

    private String addLinkedApp(String projectId, String title, String url, String type,
            boolean sso, String iconKey) {
        JsonObject app = new JsonObject();
        app.addProperty("id", store.newId("linkedApps", "plug"));
        app.addProperty("projectId", projectId);
        app.addProperty("title", title);
        app.addProperty("applicationUrl", url);
        app.addProperty("applicationType", type);
        app.addProperty("singleSignOn", sso);
        app.addProperty("iconKey", iconKey);
        store.list("linkedApps").add(app);
        return str(app, "id");
    }

    private static JsonObject userDO(JsonObject u) {
        return pick(u, "username", "status", "email", "fullName", "alternateEmail1",
            "alternateEmail2", "alternateEmail3", "organization", "timeZone", "restrictedUser",
            "superUser");
    }

    private static JsonObject projectDO(JsonObject p) {
        JsonObject d = pick(p, "id", "title", "path", "description");
        d.add("parentProjectId", p.get("parentId"));
        return d;
    }

    private static String sshKeys(JsonObject u) {
        StringBuilder keys = new StringBuilder();
        for (JsonElement k : array(u, "sshKeys")) {
            keys.append(k.getAsString()).append('\n');
        }
        return keys.toString();
    }

    private List<JsonObject> groupsOf(String username) {
        List<JsonObject> groups = new ArrayList<>();
        for (JsonObject g : objects(store.list("userGroups"))) {
            if (contains(g, "members", username)) {
                groups.add(g);
            }
        }
        return groups;
    }

    /** Roles held by the user directly and/or through a user group. */
    private Set<JsonObject> rolesOf(String username, boolean direct, boolean throughGroups) {
        Set<JsonObject> roles = new LinkedHashSet<>();
        List<JsonObject> groups = groupsOf(username);
        for (JsonObject r : objects(store.list("roles"))) {
            if (direct && contains(r, "users", username)) {
                roles.add(r);
            }
            for (JsonObject g : groups) {
                if (throughGroups && contains(r, "groups", str(g, "id"))) {
                    roles.add(r);
                }
            }
        }
        return roles;
    }

    /**
     * Project roles as "projectId:roleId", global roles as ":roleId"; with extended, site-wide roles
     * as "site_wide:roleId" and roles inherited from parent projects as "childProjectId:roleId".
     */
    private JsonArray roleNames(Set<JsonObject> roles, boolean extended) {
        Set<String> names = new LinkedHashSet<>();
        for (JsonObject r : roles) {
            String projectId = str(r, "projectId");
            if (projectId != null) {
                names.add(projectId + ":" + str(r, "id"));
                if (extended && !bool(r, "preventInheritance")) {
                    for (String child : descendants(projectId)) {
                        names.add(child + ":" + str(r, "id"));
                    }
                }
            } else if (extended && "siteWide".equals(str(r, "scope"))) {
                names.add("site_wide:" + str(r, "id"));
            } else if ("global".equals(str(r, "scope"))) {
                names.add(":" + str(r, "id"));
            }
        }
        JsonArray out = new JsonArray();
        for (String n : names) {
            out.add(n);
        }
        return out;
    }

    private List<String> descendants(String projectId) {
        List<String> found = new ArrayList<>();
        for (JsonObject p : where(store.list("projects"), "parentId", projectId)) {
            found.add(str(p, "id"));
            found.addAll(descendants(str(p, "id")));
        }
        return found;
    }

    private List<JsonObject> projectsOf(String username, boolean throughGroups) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject p : objects(store.list("projects"))) {
            if (contains(p, "members", username)) {
                ids.add(str(p, "id"));
            }
        }
        for (JsonObject r : rolesOf(username, true, throughGroups)) {
            if (str(r, "projectId") != null) {
                ids.add(str(r, "projectId"));
            }
        }
        List<JsonObject> projects = new ArrayList<>();
        for (String id : ids) {
            projects.add(store.get("projects", "project", id));
        }
        return projects;
    }

    private boolean hasPermission(String username, String projectId, String operation, String objectId) {
        JsonObject user = store.user(username);
        if (bool(user, "superUser")) {
            return true;
        }
        for (JsonObject r : rolesOf(username, true, true)) {
            String roleProject = str(r, "projectId");
            if (projectId != null && roleProject != null && !projectId.equals(roleProject)
                    && (bool(r, "preventInheritance") || !descendants(roleProject).contains(projectId))) {
                continue;
            }
            for (JsonObject c : objects(array(r, "clusters"))) {
                String folder = str(c, "folderId");
                if (operation.equals(str(c, "name"))
                        && (folder == null || folder.isEmpty() || folder.equals(objectId))) {
                    return true;
                }
            }
        }
        return false;
    }

    private String validateCommit(String systemId, String directory, String author, String comment) {
        JsonObject repo = null;
        for (JsonObject r : where(store.list("repositories"), "systemId", systemId)) {
            if (directory != null && directory.equals(str(r, "repositoryDirectory"))) {
                repo = r;
            }
        }
        if (repo == null) {
            return "false\nRepository " + directory + " is not known to TeamForge";
        }
        JsonObject user = find(store.list("users"), "username", author);
        if (user == null || !"Active".equals(str(user, "status"))
                || !hasPermission(author, str(repo, "projectId"), "scm_commit", str(repo, "id"))) {
            return "false\nPermission Denied";
        }
        if (bool(repo, "idRequiredOnCommit") && !ARTIFACT_ID.matcher(comment == null ? "" : comment).find()) {
            return "false\nThe commit message must reference an artifact id";
        }
        return "true";
    }

    private JsonObject repositoryDO(JsonObject repo, boolean withParameters) {
        JsonObject d = pick(repo, "id", "systemId", "projectId", "description",
            "repositoryDirectory", "path", "title", "idRequiredOnCommit");
        if (withParameters) {
            JsonArray params = new JsonArray();
            for (java.util.Map.Entry<String, JsonElement> e : Store.object(repo, "parameters").entrySet()) {
                JsonObject p = new JsonObject();
                p.addProperty("paramKey", e.getKey());
                p.add("paramValue", e.getValue());
                params.add(p);
            }
            d.add("parameters", params);
        }
        return d;
    }

    private static JsonObject repositoryRows(List<JsonObject> repos) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : repos) {
            JsonObject row = pick(r, "id", "path", "title", "projectId");
            row.add("repositoryPath", r.get("repositoryDirectory"));
            rows.add(row);
        }
        return rows(rows);
    }

    private static JsonObject roleRows(Iterable<JsonObject> roles) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : roles) {
            JsonObject row = pick(r, "id", "title", "projectId");
            row.addProperty("preventInheritance", bool(r, "preventInheritance"));
            rows.add(row);
        }
        return rows(rows);
    }

    private JsonObject replica(String id) {
        JsonObject r = store.find("replicas", id);
        if (r == null) {
            throw new Fault("Server.userException", "Invalid replica server object: " + id);
        }
        return r;
    }

    private static JsonObject replicaEvent(JsonObject replica, String type, String repositoryId, String token) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("repositoryId", repositoryId);
        event.addProperty("token", token);
        event.addProperty("time", System.currentTimeMillis());
        array(replica, "events").add(event);
        return event;
    }

    private static JsonObject upload(JsonObject files, String key) {
        if (!files.has(key)) {
            throw Fault.noSuchObject("file", key);
        }
        return files.getAsJsonObject(key);
    }

    private JsonObject post(String author, String title, String message, String cc) {
        JsonObject post = new JsonObject();
        post.addProperty("id", newId("post"));
        post.addProperty("title", title);
        post.addProperty("message", message);
        post.addProperty("createdBy", author);
        post.addProperty("ccRecipients", cc);
        return post;
    }

    private JsonObject topic(String topicId) {
        for (JsonObject f : objects(store.list("forums"))) {
            JsonObject t = find(array(f, "topics"), "id", topicId);
            if (t != null) {
                return t;
            }
        }
        throw Fault.noSuchObject("topic", topicId);
    }

    private JsonObject topicOfPost(String postId) {
        for (JsonObject f : objects(store.list("forums"))) {
            for (JsonObject t : objects(array(f, "topics"))) {
                if (find(array(t, "posts"), "id", postId) != null) {
                    return t;
                }
            }
        }
        throw Fault.noSuchObject("post", postId);
    }

    /** A topic or post id not yet used in any forum. */
    private String newId(String prefix) {
        Set<String> used = new LinkedHashSet<>();
        for (JsonObject f : objects(store.list("forums"))) {
            for (JsonObject t : objects(array(f, "topics"))) {
                used.add(str(t, "id"));
                for (JsonObject p : objects(array(t, "posts"))) {
                    used.add(str(p, "id"));
                }
            }
        }
        for (int n = 1001; ; n++) {
            if (!used.contains(prefix + n)) {
                return prefix + n;
            }
        }
    }

    /** SoapNamedValues {names, values} as a name-to-value object. */
    private static JsonObject namedValues(JsonObject nv) {
        JsonObject map = new JsonObject();
        if (nv != null && nv.has("names")) {
            JsonArray names = nv.getAsJsonArray("names");
            JsonArray values = nv.getAsJsonArray("values");
            for (int i = 0; i < names.size(); i++) {
                map.add(names.get(i).getAsString(), values.get(i));
            }
        }
        return map;
    }

    static List<JsonObject> objects(JsonArray list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        copy(from, to, keys);
        return to;
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (from.has(k)) {
                to.add(k, from.get(k));
            }
        }
    }

    private static JsonObject rows(Iterable<JsonObject> objects, String... keys) {
        JsonArray rows = new JsonArray();
        for (JsonObject o : objects) {
            rows.add(keys.length == 0 ? o : pick(o, keys));
        }
        JsonObject list = new JsonObject();
        list.add("dataRows", rows);
        return list;
    }

    /** Positional arguments of one call. */
    private static class Args {
        private final JsonArray args;

        Args(JsonArray args) {
            this.args = args;
        }

        JsonElement get(int i) {
            return i < args.size() ? args.get(i) : JsonNull.INSTANCE;
        }

        String s(int i) {
            return get(i).isJsonNull() ? null : get(i).getAsString();
        }

        boolean b(int i) {
            return !get(i).isJsonNull() && get(i).getAsBoolean();
        }

        JsonObject o(int i) {
            return get(i).isJsonNull() ? new JsonObject() : get(i).getAsJsonObject();
        }
    }
}

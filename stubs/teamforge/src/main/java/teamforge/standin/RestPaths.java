package teamforge.standin;

import static teamforge.standin.Store.array;
import static teamforge.standin.Store.find;
import static teamforge.standin.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the TeamForge REST paths the plugins call: the server description
 * (/ctfrest/foundation/v1/server), the OAuth token issuer and its key set (/sf/auth/token,
 * /sf/auth/token/keyset) and the Orchestrate API (/orc/...).
 */
class RestPaths {

    static final String ISSUER = "urn:ctf:iss:tf-idp";
    static final String JWK_SET_TYPE = "application/jwk-set+json;charset=utf-8";

    /** Status, content type and body of one answer. */
    static class Answer {
        final int status;
        final String type;
        final String body;

        Answer(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(int status, JsonElement body) {
            return new Answer(status, "application/json;charset=utf-8", Store.GSON.toJson(body));
        }

        static Answer error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("status", status);
            o.addProperty("message", message);
            return json(status, o);
        }
    }

    private final Store store;
    private final String keyId = "standin-" + UUID.randomUUID();
    private final RSAPublicKey publicKey;
    private final RSAPrivateKey privateKey;

    RestPaths(Store store) throws NoSuchAlgorithmException {
        this.store = store;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        publicKey = (RSAPublicKey) pair.getPublic();
        privateKey = (RSAPrivateKey) pair.getPrivate();
    }

    /** Answers one request; the store's lock is held by the caller. */
    Answer answer(String method, String path, String query, Map<String, String> headers, String body)
            throws JOSEException {
        if (path.equals("/stub/state")) {
            return Answer.json(200, store.data());
        }
        if (path.equals("/ctfrest/foundation/v1/server") && method.equals("GET")) {
            JsonObject server = store.object("server");
            if (str(server, "version") == null) {
                return Answer.error(404, "Not Found");
            }
            JsonObject o = new JsonObject();
            o.add("version", server.get("version"));
            o.addProperty("hostedMode", false);
            o.addProperty("locale", "en");
            return Answer.json(200, o);
        }
        if (path.equals("/sf/auth/token/keyset") && method.equals("GET")) {
            RSAKey key = new RSAKey.Builder(publicKey).keyID(keyId).algorithm(JWSAlgorithm.RS256).build();
            return new Answer(200, JWK_SET_TYPE, new JWKSet(key).toJSONObject().toJSONString());
        }
        if (path.equals("/sf/auth/token") && method.equals("POST")) {
            // An OAuth 2 token endpoint takes its parameters from a form-encoded POST body; this
            // stub also falls back to the query string when the body is empty.
            return token(form(body.isEmpty() ? query : body));
        }
        if (path.equals("/orc") || path.equals("/orc/")) {
            return store.data().has("orchestrate")
                ? Answer.json(200, new JsonObject()) : Answer.error(404, "Not Found");
        }
        if (path.startsWith("/orc/api/2/")) {
            if (!store.data().has("orchestrate")) {
                return Answer.error(404, "Not Found");
            }
            String session = headers.get("x-orchestrate-session");
            if (session == null || !store.object("sessions").has(session)) {
                return Answer.error(401, "Unauthorized");
            }
            return orchestrate(method, path.substring("/orc/api/2/".length()), form(query), body);
        }
        return Answer.error(404, "Not Found");
    }

    /** Issues an RS256 access token for a user who gives the right password. */
    private Answer token(Map<String, String> form) throws JOSEException {
        // The stub never reads grant_type or client_id and treats every request as a password
        // grant, checking only username, password and an Active status. An OAuth 2 token endpoint
        // requires grant_type and refuses a grant type it does not support.
        JsonObject user = find(store.list("users"), "username", form.get("username"));
        if (user == null || !"Active".equals(str(user, "status"))
                || form.get("password") == null || !form.get("password").equals(str(user, "password"))) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "invalid_grant");
            return Answer.json(400, o);
        }
        long now = System.currentTimeMillis();
        JWTClaimsSet claims = new JWTClaimsSet();
        claims.setIssuer(ISSUER);
        claims.setSubject(str(user, "username"));
        claims.setAudience(Arrays.asList(form.containsKey("audience") ? form.get("audience") : "gerrit"));
        claims.setIssueTime(new Date(now));
        claims.setNotBeforeTime(new Date(now));
        claims.setExpirationTime(new Date(now + 3600_000L));
        claims.setJWTID(UUID.randomUUID().toString());
        claims.setCustomClaim("amr", Arrays.asList("pwd"));
        claims.setCustomClaim("scope", form.containsKey("scope") ? form.get("scope") : "urn:ctf:services:gerrit");
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(keyId).build(), claims);
        jwt.sign(new RSASSASigner(privateKey));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", jwt.serialize());
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        return Answer.json(200, o);
    }

    /**
     * Orchestrate tools, sources and schemas. Sources get the RabbitMQ URI and credentials of the
     * orchestrate settings and a new source association key.
     */
    private Answer orchestrate(String method, String rest, Map<String, String> query, String body) {
        JsonObject orc = store.object("orchestrate");
        String[] parts = rest.split("/");
        if (parts[0].equals("schemas")) {
            JsonArray schemas = array(orc, "schemas");
            if (method.equals("POST")) {
                schemas.add(new JsonParser().parse(body));
                return new Answer(200, "application/json", "");
            }
            String id = parts.length > 1 ? parts[1] : query.get("schema_id");
            JsonArray found = new JsonArray();
            for (JsonElement s : schemas) {
                if (id == null || id.equals(str(s.getAsJsonObject(), "id"))) {
                    found.add(s);
                }
            }
            return found.size() == 0 && parts.length > 1 ? Answer.error(404, "Not Found") : Answer.json(200, found);
        }
        if (!parts[0].equals("projects") || parts.length < 3
                || (find(store.list("projects"), "path", parts[1]) == null
                    && find(store.list("projects"), "path", "projects." + parts[1]) == null)) {
            return Answer.error(404, "Not Found");
        }
        JsonObject project = Store.object(Store.object(orc, "projects"), parts[1]);
        JsonObject out = new JsonObject();
        if (parts[2].equals("tools") && parts.length == 3) {
            JsonArray tools = array(project, "tools");
            if (method.equals("POST")) {
                JsonObject tool = new JsonParser().parse(body).getAsJsonObject();
                tool.addProperty("id", "tool" + (1001 + tools.size()));
                tools.add(tool);
                JsonArray created = new JsonArray();
                created.add(tool);
                out.add("tools", created);
            } else {
                out.add("tools", tools);
            }
            return Answer.json(200, out);
        }
        JsonArray sources = array(project, "sources");
        if (parts[2].equals("tools") && parts.length == 5 && parts[4].equals("sources")) {
            out.add("sources", new JsonArray());
            for (JsonElement s : sources) {
                if (parts[3].equals(str(s.getAsJsonObject(), "tool_id"))) {
                    out.getAsJsonArray("sources").add(s);
                }
            }
            return Answer.json(200, out);
        }
        if (parts[2].equals("sources") && parts.length == 3) {
            if (method.equals("POST")) {
                JsonObject source = new JsonParser().parse(body).getAsJsonObject();
                source.addProperty("id", "src" + (1001 + sources.size()));
                source.add("queue_server", orc.get("rabbitMqUri"));
                source.add("queue_username", orc.get("username"));
                source.add("queue_password", orc.get("password"));
                source.addProperty("source_association_key", UUID.randomUUID().toString());
                sources.add(source);
                JsonArray created = new JsonArray();
                created.add(source);
                out.add("sources", created);
            } else {
                out.add("sources", sources);
            }
            return Answer.json(200, out);
        }
        return Answer.error(404, "Not Found");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

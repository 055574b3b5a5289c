package com.galroto.ce.soap60.webservices;

import com.galroto.ce.soap60.fault.LoginFault;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.axis.AxisFault;

/**
 * Stands in for the TeamForge SOAP SDK stub factory. A stub is a proxy of the service interface;
 * each call is sent to the stand-in server as {@code POST <endpoint>/<method>} with the arguments
 * as a JSON array. The server answers {@code {"result": ...}} or
 * {@code {"fault": {"code": ..., "reason": ..., "login": true|false}}}, which is thrown as the
 * AxisFault (LoginFault for a refused login) the SDK would throw. Transport errors become an
 * AxisFault with code "HTTP" and the java.net exception as its detail.
 */
public class ClientSoapStubFactory {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public static Object getSoapStub(final Class<?> iface, final String endpointUrl) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface},
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    return call(endpointUrl, method, args);
                }
            });
    }

    private static Object call(String endpointUrl, Method method, Object[] args) throws AxisFault {
        String url = endpointUrl.replaceAll("/+$", "") + "/" + method.getName();
        JsonObject answer;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(GSON.toJson(args == null ? new Object[0] : args).getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : read(in);
            if (!body.startsWith("{")) {
                throw new AxisFault("HTTP", "(" + status + ")" + conn.getResponseMessage(), null, null);
            }
            answer = new JsonParser().parse(body).getAsJsonObject();
        } catch (IOException e) {
            AxisFault fault = new AxisFault("HTTP", e.toString(), null, null);
            fault.detail = e;
            throw fault;
        }
        if (answer.has("fault")) {
            JsonObject f = answer.getAsJsonObject("fault");
            String reason = f.get("reason").getAsString();
            AxisFault fault = f.has("login") && f.get("login").getAsBoolean()
                ? new LoginFault(reason) : new AxisFault(reason);
            fault.setFaultCode(f.get("code").getAsString());
            throw fault;
        }
        JsonElement result = answer.get("result");
        if (method.getReturnType() == void.class || result == null || result.isJsonNull()) {
            return null;
        }
        return GSON.fromJson(result, method.getGenericReturnType());
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = input.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

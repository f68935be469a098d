package com.mivevex.yfelock.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app server (sign-in and keep-alive), which can't be had: an HTTP server on localhost.
 * POST /login user, password: a user's first login sets the password, later ones must match it; answers
 * "OK session" (a new session, now the user's current one) or "WRONG_PASSWORD".
 * POST /keepalive user, session, version: "TOO_OLD" below the minimum version, "LOGGED_IN_ELSEWHERE" when
 * the session is not the user's current one, else "OK".
 * Run alone: java stubs/com/mivevex/yfelock/stub/AppServerStub.java PORT MINVERSION
 */
public class AppServerStub {
    private final HttpServer mServer;
    private final int mMinVersion;
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();

    private AppServerStub(int port, int minVersion) throws IOException {
        mMinVersion = minVersion;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/login", ex -> answer(ex, login(form(ex))));
        mServer.createContext("/keepalive", ex -> answer(ex, keepAlive(form(ex))));
        mServer.start();
    }

    public static AppServerStub start(int port, int minVersion) throws IOException {
        return new AppServerStub(port, minVersion);
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    }

    private synchronized String login(Map<String, String> form) {
        String user = form.get("user");
        mPasswords.putIfAbsent(user, form.get("password"));
        if (!mPasswords.get(user).equals(form.get("password")))
            return "WRONG_PASSWORD";
        String session = UUID.randomUUID().toString();
        mSessions.put(user, session);
        return "OK " + session;
    }

    private synchronized String keepAlive(Map<String, String> form) {
        if (Integer.parseInt(form.get("version")) < mMinVersion)
            return "TOO_OLD";
        return form.get("session").equals(mSessions.get(form.get("user"))) ? "OK" : "LOGGED_IN_ELSEWHERE";
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Plays the second person of a chat against the test server over plain HttpURLConnection, so a
 * test can act as the other side of a conversation. The constructor registers the user with a POST
 * and keeps the id the server returns. json and call both go through send, which puts this user's
 * identity headers on every request, writes an optional UTF-8 body, turns a status of 300 or more
 * into an IllegalStateException and returns the whole response body as one string. The base
 * address comes from TestServer.get(), which creates the server on first use.
 */
package kr.pelvara.common;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The other person of a chat, played over HTTP with a unique key and push token of their own.
 */
public final class OtherUser {
    public final String key;
    public final String token;
    public final long id;

    public OtherUser(String key) {
        this.key = key;
        // The token is built from the key, so key "a" gives "token-a" and each distinct key gets
        // its own push token.
        this.token = "token-" + key;
        // key and token are assigned before this call because send reads them for the request
        // headers; a null form means no body and no Content-Type.
        JsonObject user = JsonParser.parseString(call("POST", "api/v1/ranchatusers", null)).getAsJsonObject();
        // JsonObject.get returns null when the field is absent, so a response without
        // ranchatUserId ends in a NullPointerException here.
        this.id = user.get("ranchatUserId").getAsLong();
    }

    /** Calls the server with a JSON body. Fails on an error status. */
    public String json(String method, String path, String json) {
        return send(method, path, "application/json", json);
    }

    /** Calls the server; form is url-encoded fields or null. Fails on an error status. */
    public String call(String method, String path, String form) {
        return send(method, path, "application/x-www-form-urlencoded", form);
    }

    private String send(String method, String path, String contentType, String body) {
        try {
            // path is appended to the base URL exactly as given, with nothing added between them.
            HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.get().url() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("USER-UNIQUE-KEY", key);
            connection.setRequestProperty("USER-TOKEN", token);
            connection.setRequestProperty("USER-CLIENT", "ANDROID");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not gone yet; checking it before
            // getInputStream gives a message with the method, path and status instead of a bare
            // IOException on error statuses.
            if (connection.getResponseCode() >= 300) {
                throw new IllegalStateException(method + " " + path + ": " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The "\A" delimiter makes the whole stream one token; an empty body has no token,
                // so "" is returned.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            // Wrapping the checked IOException lets callers use these methods without a throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}

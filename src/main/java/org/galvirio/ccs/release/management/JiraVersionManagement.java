/*
 * Marks a release as released in a Jira project with today's date, and adds the next version as
 * unreleased if the project lacks it. updateJiraVersions reads the project's version list once and
 * uses findVersion to choose between PUT and POST. Every request goes through call, which adds
 * basic authentication and turns any failure into a JSONException.
 */
package org.galvirio.ccs.release.management;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a project's versions in Jira (REST API version 2) in step with its releases. The Jira base URL is
 * the system property jira.url; jira.user and jira.password, when set, are sent as basic authentication.
 */
public class JiraVersionManagement {

    public static void updateJiraVersions(String jiraProject, String releaseVersion, String nextVersion) throws JSONException {
        String api = System.getProperty("jira.url", "http://localhost:8090") + "/rest/api/2/";
        // The list is read once, before any change, so both lookups below see the versions as they
        // were at this point.
        JSONArray versions = new JSONArray(call("GET", api + "project/" + jiraProject + "/versions", null));
        if (releaseVersion != null && !"".equals(releaseVersion)) {
            // The date is today in the JVM's default time zone, as yyyy-MM-dd.
            JSONObject release = new JSONObject().put("released", true)
                    .put("releaseDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            JSONObject existing = findVersion(versions, releaseVersion);
            if (existing != null) {
                // An existing version keeps its name and id; only released and releaseDate are
                // sent.
                call("PUT", api + "version/" + existing.get("id"), release);
            } else {
                // put changes the same object, so the new version is created already released and
                // dated.
                call("POST", api + "version", release.put("name", releaseVersion).put("project", jiraProject));
            }
        }
        if (nextVersion != null && !"".equals(nextVersion)) {
            // Every "-SNAPSHOT" is removed, so 1.2-SNAPSHOT becomes 1.2.
            String next = nextVersion.replace("-SNAPSHOT", "");
            // Only a missing name is created, so repeating a call with the same versions adds
            // nothing.
            if (findVersion(versions, next) == null) {
                call("POST", api + "version", new JSONObject().put("name", next).put("project", jiraProject).put("released", false));
            }
        }
    }

    private static JSONObject findVersion(JSONArray versions, String name) {
        for (int i = 0; i < versions.length(); i++) {
            // The first entry whose name matches wins; an entry without a name is read through
            // optString and so doesn't throw.
            if (name.equals(versions.getJSONObject(i).optString("name"))) {
                return versions.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Returns the response body as text. A status outside 200 to 299, such as 404, and any I/O
     * error both surface as JSONException, so callers handle one exception type.
     */
    private static String call(String method, String url, JSONObject body) throws JSONException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            String user = System.getProperty("jira.user");
            // The Authorization header is sent only when jira.user is set.
            if (user != null) {
                String credentials = user + ":" + System.getProperty("jira.password", "");
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                throw new JSONException("Jira answered " + status + " to " + method + " " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new JSONException("Jira could not be reached at " + url + ": " + e, e);
        }
    }

}

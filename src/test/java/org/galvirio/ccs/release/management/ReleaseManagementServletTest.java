/*
 * Starts the web application once in Jetty on a free port and drives ReleaseManagementServlet
 * through GET queries and DistributionArtifactsServlet through POST bodies. Each test then reads
 * the resulting rows straight from the MariaDB ccs database over JDBC. Project and distribution
 * names end in run, a base-36 timestamp, so repeated runs against the same database don't meet
 * earlier rows. The Jira test starts the in-memory JiraServer and points jira.url at it for the
 * duration of the test.
 */
package org.galvirio.ccs.release.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jira.JiraServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the web application from src/main/webapp in Jetty against the ccs database that .ci/run sets up. */
class ReleaseManagementServletTest {

    static Server server;
    static String base;
    static HttpClient client = HttpClient.newHttpClient();
    /**
     * Base 36 keeps the suffix short; for example, 36 would become "10".
     */
    static String run = Long.toString(System.currentTimeMillis(), 36);

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the first connector
        // once the server has started.
        server = new Server(0);
        // The application is served from the source folder at the root context, so servlet names
        // form the whole path.
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * No status check is made here; get keeps only the body and post keeps only the status.
     */
    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * query must be empty or start with "?", since it is appended directly to the servlet path.
     */
    static String get(String query) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + "ReleaseManagementServlet" + query))).body();
    }

    static int post(String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + "DistributionArtifactsServlet"))
                .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode();
    }

    /**
     * Opens a fresh connection for each call and binds every parameter as a string, in order. Each
     * row becomes its columns joined by commas, and an SQL NULL appears as "null".
     */
    static List<String> rows(String sql, String... params) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/ccs", "ccs", "ccs")) {
            PreparedStatement stat = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stat.setString(i + 1, params[i]);
            }
            ResultSet res = stat.executeQuery();
            List<String> rows = new ArrayList<>();
            while (res.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= res.getMetaData().getColumnCount(); i++) {
                    row.add(res.getString(i));
                }
                rows.add(String.join(",", row));
            }
            return rows;
        }
    }

    @Test
    void subsystemProjectIsRegistered() throws Exception {
        String p = "sub" + run;
        String answer = get("?projectName=" + p + "&projectType=subsystem&projectDescription=Buses");
        assertTrue(answer.startsWith("Updating information for project " + p + "\n\tDescription: Buses\n\tType: subsystem"), answer);
        // The two empty trailing fields show that jiraProject and jiraVersionPrefix are stored as
        // empty strings, since NULL would read as "null".
        assertEquals(List.of("Buses,subsystem,,"), rows("select description, type, jiraProject, jiraVersionPrefix from ccs_Projects where name = ?", p));
        // A subsystem gets four display rows, numbered from 100 in the order project, buses, main,
        // gui. The project row sits under "subsystems", and each module row has its own name as
        // site location.
        assertEquals(List.of(p + ",subsystems,100", p + "-buses," + p + "-buses,101", p + "-main," + p + "-main,102", p + "-gui," + p + "-gui,103"),
                rows("select projectName, projectSiteLocation, projectOrder from ccs_Project_Display where projectName like ? order by projectOrder", p + "%"));
        // Sorted by name, so gui comes before main.
        assertEquals(List.of(p + "-buses", p + "-gui", p + "-main"), rows("select moduleName from ccs_Project_Modules where projectName = ? order by moduleName", p));
    }

    @Test
    void driverProjectGetsOneDisplayRowAndNoModules() throws Exception {
        String p = "drv" + run;
        get("?projectName=" + p + "&projectType=driver");
        // A driver gets a single row under "drivers", also at order 100.
        assertEquals(List.of(p + ",drivers,100"), rows("select projectName, projectSiteLocation, projectOrder from ccs_Project_Display where projectName like ?", p + "%"));
        assertEquals(List.of(), rows("select moduleName from ccs_Project_Modules where projectName = ?", p));
    }

    @Test
    void snapshotIsAdded() throws Exception {
        String p = "snap" + run;
        assertTrue(get("?projectName=" + p + "&snapshotVersion=1.1-SNAPSHOT").contains("Added Snapshot 1.1-SNAPSHOT"));
        // isSnapshot reads 1 for a snapshot version.
        assertEquals(List.of("1.1-SNAPSHOT,1"), rows("select version, isSnapshot from ccs_Project_Version where projectName = ?", p));
    }

    @Test
    void releaseGoesToActiveCycleAndRemovesItsSnapshot() throws Exception {
        String p = "rel" + run;
        get("?projectName=" + p + "&snapshotVersion=1.0-SNAPSHOT");
        assertTrue(get("?projectName=" + p + "&releaseVersion=1.0").contains("Added Release 1.0 to project " + p));
        // The test needs exactly one active, unreleased cycle in the database; the release must
        // land in it.
        List<String> cycles = rows("select name from ccs_Release_Cycle where released = 0 and active = 1");
        assertEquals(1, cycles.size());
        // A single row remains: the release replaced the 1.0-SNAPSHOT row instead of being added
        // beside it.
        assertEquals(List.of("1.0," + cycles.get(0) + ",0"), rows("select version, relCycle, isSnapshot from ccs_Project_Version where projectName = ?", p));
    }

    @Test
    void missingProjectNameIsReported() throws Exception {
        assertEquals("ReleaseManagementServlet: no projectName was provided.", get(""));
    }

    @Test
    void distributionArtifactsAreStoredThenReplaced() throws Exception {
        // The name is the groupId:artifactId part of thisArtifact.
        String dist = "g" + run + ":dist";
        String links = "select a.fullName, a.version from ccs_Distribution_Artifacts a join ccs_Distribution_Version v on v.id = a.distributionId "
                + "where v.name = ? and v.version = '2.0' order by a.fullName";
        // thisArtifact is posted as 2.0-SNAPSHOT, yet the links query asks for version 2.0, so the
        // suffix is dropped when the distribution version is stored.
        assertEquals(200, post("{\"thisArtifact\":\"" + dist + ":jar:2.0-SNAPSHOT\",\"allArtifacts\":[\"g:a:jar:1.0\",\"g:b:jar:2.0\"]}"));
        assertEquals(List.of(dist), rows("select name from ccs_Distribution where name = ?", dist));
        assertEquals(List.of("g:a,1.0", "g:b,2.0"), rows(links, dist));
        // The artifact's full name is split at the colon into groupId and artifactId.
        assertEquals(List.of("g,b"), rows("select groupId, artifactId from ccs_Artifact where fullName = 'g:b'"));
        assertEquals(200, post("{\"thisArtifact\":\"" + dist + ":jar:2.0\",\"allArtifacts\":[\"g:c:jar:3.0\"]}"));
        // Posting the same distribution version again replaces its whole link set, so g:a and g:b
        // are gone.
        assertEquals(List.of("g:c,3.0"), rows(links, dist));
    }

    @Test
    void bodyThatIsNotJsonAnswers500() throws Exception {
        assertEquals(500, post("not json"));
    }

    @Test
    void releasesUpdateJiraVersions() throws Exception {
        HttpServer jira = JiraServer.start(0);
        String jiraUrl = "http://localhost:" + jira.getAddress().getPort();
        // The property is set in the JVM that runs Jetty, so JiraVersionManagement in the web
        // application picks it up.
        System.setProperty("jira.url", jiraUrl);
        try {
            // With prefix p, release 1.0 reaches Jira as p-1.0.
            String query = "?projectName=jira" + run + "&projectJiraProject=CCS&projectJiraPrefix=p";
            get(query + "&releaseVersion=1.0&snapshotVersion=1.1-SNAPSHOT");
            get(query + "&releaseVersion=1.1&snapshotVersion=1.2-SNAPSHOT");
            String versions = send(HttpRequest.newBuilder(URI.create(jiraUrl + "/rest/api/2/project/CCS/versions"))).body();
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            List<String> found = new ArrayList<>();
            for (Object v : new JSONArray(versions)) {
                JSONObject version = (JSONObject) v;
                // optString gives an empty string for an unreleased version, which has no
                // releaseDate, hence the trailing comma in the expected p-1.2 row.
                found.add(version.getString("name") + "," + version.getBoolean("released") + "," + version.optString("releaseDate"));
            }
            // The first call creates p-1.0 as released and p-1.1 as unreleased. The second call
            // updates the existing p-1.1 and adds p-1.2, so there are three versions and no
            // duplicates.
            assertEquals(List.of("p-1.0,true," + today, "p-1.1,true," + today, "p-1.2,false,"), found);
        } finally {
            // Stopping the server and clearing the property keeps other tests from reaching a
            // server that no longer runs.
            jira.stop(0);
            System.clearProperty("jira.url");
        }
    }

}

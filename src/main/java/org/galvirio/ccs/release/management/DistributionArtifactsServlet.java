/*
 * Records which artifacts make up one version of a distribution, from a JSON body posted to it.
 * doPost reads the body and parses the distribution coordinate with Artifact. It then makes sure
 * the distribution and its version rows exist, looks up the version's id, deletes that id's old
 * artifact links and adds one link per entry of allArtifacts, creating each missing artifact row
 * on the way. Every insert is guarded by a not-exists subquery, so posting the same body twice
 * leaves the same rows. Any failure ends in status 500 with the stack trace printed to standard
 * error; success gives 200 with an empty body.
 */
package org.galvirio.ccs.release.management;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.srs.web.base.db.ConnectionManager;

public class DistributionArtifactsServlet extends HttpServlet {

    /**
     * One Jackson mapper shared by all requests; it is only used to read the body into a Map.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The body lines are joined with no separator, which JSON tolerates because line breaks
        // there are only whitespace between tokens.
        StringBuilder jb = new StringBuilder();
        try {
            BufferedReader reader = req.getReader();
            String line;
            while ((line = reader.readLine()) != null) {
                jb.append(line);
            }
            try {
                // A malformed body throws JsonProcessingException, rethrown below and turned into
                // a 500. The Map is raw, so thisArtifact must be a string and allArtifacts a list
                // of strings, or the casts fail the request the same way.
                Map jsonObject = mapper.readValue(jb.toString(), Map.class);
                String thisArtifact = (String) jsonObject.get("thisArtifact");
                // A missing thisArtifact yields null, so the split inside Artifact throws a
                // NullPointerException that the outer handler turns into a 500.
                Artifact distributionArtifact = new Artifact(thisArtifact);
                //CCS Artifact: {thisArtifact:String, allArtifacts:[list of subsystem and  module dependencies]}
                Connection conn = null;
                try {
                    conn = ConnectionManager.getConnection("jdbc/ccs");
                    // With auto-commit each statement takes effect on its own, so rows written
                    // before a failure stay in place. A repeated post then rebuilds the link set
                    // through the delete and re-insert below.
                    conn.setAutoCommit(true);
                    String distributionInsert = "insert into ccs_Distribution (name) "
                            + "select (?) from dual where not exists (select 1 from ccs_Distribution where name = ?)";
                    PreparedStatement distributionInsertStat = conn.prepareStatement(distributionInsert);
                    // The same value fills both placeholders: it is the row to insert and the name
                    // the not-exists check looks for.
                    distributionInsertStat.setString(1, distributionArtifact.fullName);
                    distributionInsertStat.setString(2, distributionArtifact.fullName);
                    distributionInsertStat.executeUpdate();

                    String distributionVersionInsert = "insert into ccs_Distribution_Version (name,version) "
                            + "select ?, ? from dual where not exists (select 1 from ccs_Distribution_Version where name = ? and version = ?)";
                    PreparedStatement distributionVersionInsertStat = conn.prepareStatement(distributionVersionInsert);
                    distributionVersionInsertStat.setString(1, distributionArtifact.fullName);
                    // The distribution version is stored without the -SNAPSHOT suffix, so
                    // 1.4-SNAPSHOT and 1.4 share one row and one id.
                    distributionVersionInsertStat.setString(2, distributionArtifact.getVersionNoSnapshot());
                    distributionVersionInsertStat.setString(3, distributionArtifact.fullName);
                    distributionVersionInsertStat.setString(4, distributionArtifact.getVersionNoSnapshot());
                    distributionVersionInsertStat.executeUpdate();

                    String distributionId = "select id from ccs_Distribution_Version where name = ? and version = ?";
                    PreparedStatement distributionIdStat = conn.prepareStatement(distributionId);
                    distributionIdStat.setString(1, distributionArtifact.fullName);
                    distributionIdStat.setString(2, distributionArtifact.getVersionNoSnapshot());
                    ResultSet res = distributionIdStat.executeQuery();
                    // The id is read back by name and version because the guarded insert above
                    // adds nothing when the row already exists.
                    int distId = -1;
                    if (res.next()) {
                        distId = res.getInt("id");
                    } else {
                        // Reached only if the row is absent right after the guarded insert; the
                        // exception is wrapped below and ends as a 500.
                        throw new RuntimeException("Could not find id for distribution " + distributionArtifact.fullName
                                + " " + distributionArtifact.getVersionNoSnapshot());
                    }
                    //DELETE ANY PREVIOUSLY ADDED DISTRIBUTIONS SO THEY CAN BE REPLACED
                    String removeArtifacts = "delete from ccs_Distribution_Artifacts where distributionId = ?";
                    PreparedStatement removeArtifactsStat = conn.prepareStatement(removeArtifacts);
                    removeArtifactsStat.setInt(1, distId);
                    removeArtifactsStat.executeUpdate();

                    List<String> allArtifacts = (List) jsonObject.get("allArtifacts");
                    String addArtifact = "insert into ccs_Artifact (fullName,groupId,artifactId) "
                            + "select ?,?,?  from dual where not exists (select 1 from ccs_Artifact where fullName = ?)";
                    // Both statements are prepared once and reused for every entry, with all their
                    // parameters overwritten on each pass.
                    PreparedStatement addArtifactStat = conn.prepareStatement(addArtifact);
                    String addArtifactToDistribution = "insert into ccs_Distribution_Artifacts (fullName, version, distributionId) "
                            + "select ?, ?, ? from dual where not exists (select 1 from ccs_Distribution_Artifacts where fullName = ? and version = ? and distributionId = ?)";
                    PreparedStatement addArtifactToDistributionStat = conn.prepareStatement(addArtifactToDistribution);
                    // An empty list leaves the distribution with no artifacts after the delete; a
                    // missing key gives null and a NullPointerException here.
                    for (String s : allArtifacts) {
                        Artifact artifact = new Artifact(s);
                        addArtifactStat.setString(1, artifact.fullName);
                        addArtifactStat.setString(2, artifact.groupId);
                        addArtifactStat.setString(3, artifact.artifactId);
                        addArtifactStat.setString(4, artifact.fullName);
                        addArtifactStat.executeUpdate();
                        addArtifactToDistributionStat.setString(1, artifact.fullName);
                        // Unlike the distribution itself, member artifacts keep their version
                        // exactly as posted, -SNAPSHOT included.
                        addArtifactToDistributionStat.setString(2, artifact.version);
                        addArtifactToDistributionStat.setInt(3, distId);
                        addArtifactToDistributionStat.setString(4, artifact.fullName);
                        addArtifactToDistributionStat.setString(5, artifact.version);
                        addArtifactToDistributionStat.setInt(6, distId);
                        addArtifactToDistributionStat.executeUpdate();
                    }
                } catch (Exception e) {
                    // SQL and parsing errors are wrapped so they reach the outer handler, which
                    // sets 500.
                    throw new RuntimeException(e);
                } finally {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (SQLException ex) {
                        // A failure closing the connection is only written to the body; the status
                        // still becomes 200 if everything before it succeeded.
                        resp.getWriter().print(ex.getMessage());
                    }
                }

            } catch (JsonProcessingException jpe) {
                throw new RuntimeException(jpe);
            }
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Parses a colon-separated coordinate with at least four fields. For
     * com.x:core:jar:1.2-SNAPSHOT it gives groupId com.x, artifactId core, version 1.2-SNAPSHOT
     * and fullName com.x:core; the third field is skipped. Fewer than four fields throw
     * ArrayIndexOutOfBoundsException.
     */
    private static class Artifact {

        private final String groupId;
        private final String artifactId;
        private final String version;
        private final String fullName;

        Artifact(String fullStr) {
            String[] split = fullStr.split(":");
            this.groupId = split[0];
            this.artifactId = split[1];
            this.version = split[3];
            this.fullName = groupId + ":" + artifactId;
        }

        public String getVersionNoSnapshot() {
            // Removes every occurrence of -SNAPSHOT, so 2.0-SNAPSHOT becomes 2.0; a version
            // without it is returned unchanged.
            return version.replace("-SNAPSHOT", "");
        }

    }

}

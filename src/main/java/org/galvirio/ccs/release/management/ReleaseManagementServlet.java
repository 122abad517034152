/*
 * Handles a GET that registers a project and records its release and snapshot versions. Given
 * projectName, it creates the project with default display rows the first time it sees it, then
 * overwrites the description, type and Jira fields on every call. A non-empty releaseVersion is
 * filed under the active release cycle, or under a new one named after today's date, and replaces
 * the matching snapshot. A non-empty snapshotVersion adds a snapshot row, and a non-empty Jira
 * project triggers a Jira version update. Progress goes to the plain-text body, and an uncaught
 * failure sets status 500 with the exception message.
 */
package org.galvirio.ccs.release.management;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.srs.web.base.db.ConnectionManager;

public class ReleaseManagementServlet extends HttpServlet {

    /**
     * Module suffixes created for each new subsystem project: for project foo they give foo-buses,
     * foo-main and foo-gui, displayed in this order.
     */
    static String[] subsystemModules = {"buses", "main", "gui"};

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain");
        // The body echoes request parameters, so it is sent as plain text, and nosniff stops
        // browsers from treating it as another content type.
        resp.setHeader("X-Content-Type-Options", "nosniff");
        String projectName = req.getParameter("projectName");
        String releaseVersion = req.getParameter("releaseVersion");
        String snapshotVersion = req.getParameter("snapshotVersion");
        String projectType = req.getParameter("projectType");
        String projectDescription = req.getParameter("projectDescription");
        String projectJiraProject = req.getParameter("projectJiraProject");
        String projectJiraPrefix = req.getParameter("projectJiraPrefix");

        // Without projectName the database is never touched; the response is only a message, with
        // the default status.
        if (projectName != null) {
            Connection conn = null;
            try {
                conn = ConnectionManager.getConnection("jdbc/ccs");
                // Auto-commit makes each statement below take effect at once, so a later failure
                // does not undo project or version rows already written.
                conn.setAutoCommit(true);
                String projectCheckQuery = "select * from ccs_Projects where name = ?";
                PreparedStatement projectCheckStat = conn.prepareStatement(projectCheckQuery);
                projectCheckStat.setString(1, projectName);
                ResultSet projectCheckResult = projectCheckStat.executeQuery();
                // Existence is checked by name, and the display and module rows are made only when
                // the project row is new, so later calls never add them again.
                boolean projectExists = projectCheckResult.next();
                if (!projectExists) {
                    PreparedStatement insertProjectStat = conn.prepareStatement("insert into ccs_Projects (name) values (?)");
                    insertProjectStat.setString(1, projectName);
                    insertProjectStat.executeUpdate();
                    PreparedStatement insertProjectDisplay
                            = conn.prepareStatement("insert into ccs_Project_Display (projectName, projectSiteLocation, projectOrder, links) "
                                    + "values (?,?,?,?)");
                    // Base display order: the project row takes 100 and each subsystem module
                    // takes the next number, so foo-buses gets 101, foo-main 102 and foo-gui 103.
                    int order = 100;
                    // Any type other than subsystem or driver, null included, gets a project row
                    // but no display row.
                    if ("subsystem".equals(projectType)) {
                        //Create default subsystem display
                        insertProjectDisplay.setString(1, projectName);
                        insertProjectDisplay.setString(2, "subsystems");
                        insertProjectDisplay.setInt(3, order);
                        insertProjectDisplay.setString(4, "apidoc,sourcecode,testcode,dependencies,tests,graph");
                        insertProjectDisplay.executeUpdate();
                        for (String mod : subsystemModules) {
                            String moduleName = projectName + "-" + mod;
                            PreparedStatement createModule = conn.prepareStatement("insert into ccs_Project_Modules (moduleName,projectName) values (?,?)");
                            createModule.setString(1, moduleName);
                            createModule.setString(2, projectName);
                            createModule.executeUpdate();
                            order++;
                            insertProjectDisplay.setString(1, moduleName);
                            insertProjectDisplay.setString(2, moduleName);
                            insertProjectDisplay.setInt(3, order);
                            insertProjectDisplay.setString(4, "apidoc,sourcecode,testcode,dependencies,tests,jdepend,graph,findbugs,dist");
                            insertProjectDisplay.executeUpdate();
                        }
                    } else if ("driver".equals(projectType)) {
                        //Create default driver display
                        insertProjectDisplay.setString(1, projectName);
                        insertProjectDisplay.setString(2, "drivers");
                        insertProjectDisplay.setInt(3, order);
                        insertProjectDisplay.setString(4, "apidoc,sourcecode,testcode,dependencies,tests,jdepend,graph,findbugs,dist");
                        insertProjectDisplay.executeUpdate();
                    }
                }
                resp.getWriter().print("Updating information for project " + projectName + "\n");
                resp.getWriter().print("\tDescription: " + emptyStringIfNull(projectDescription) + "\n");
                resp.getWriter().print("\tType: " + emptyStringIfNull(projectType) + "\n");
                resp.getWriter().print("\tJira Project: " + emptyStringIfNull(projectJiraProject) + "\n");
                resp.getWriter().print("\tJira Prefix: " + emptyStringIfNull(projectJiraPrefix) + "\n");
                // Runs on every call, not only for new projects, so an omitted parameter replaces
                // the stored value with an empty string.
                PreparedStatement projectInfoUpdateStat = conn.prepareStatement("update ccs_Projects set description=?, jiraProject=?, jiraVersionPrefix=?, type=? where name=?");
                projectInfoUpdateStat.setString(1, emptyStringIfNull(projectDescription));
                projectInfoUpdateStat.setString(2, emptyStringIfNull(projectJiraProject));
                projectInfoUpdateStat.setString(3, emptyStringIfNull(projectJiraPrefix));
                projectInfoUpdateStat.setString(4, emptyStringIfNull(projectType));
                projectInfoUpdateStat.setString(5, projectName);
                projectInfoUpdateStat.executeUpdate();

                if (releaseVersion != null && !"".equals(releaseVersion)) {
                    // If several cycles are active and unreleased, the first row the database
                    // returns is used.
                    PreparedStatement activeRelCycleStat = conn.prepareStatement("select * from ccs_Release_Cycle where released = 0 and active = 1");
                    ResultSet activeRelCycleResult = activeRelCycleStat.executeQuery();
                    String relCycle = null;
                    if (activeRelCycleResult.next()) {
                        relCycle = activeRelCycleResult.getString("name");
                    } else {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        // The name comes from the server's clock and default time zone, while the
                        // stored date column comes from the database's current_date.
                        relCycle = df.format(new Date());                        // create a new Date object
                        // If this insert fails, relCycle still holds the date-based name and the
                        // release below is filed under it.
                        try {
                            PreparedStatement createRelCycleStat = conn.prepareStatement("insert into ccs_Release_Cycle (name,date) values (?,(select current_date from dual))");
                            createRelCycleStat.setString(1, relCycle);
                            createRelCycleStat.executeUpdate();
                            resp.getWriter().print("\nCreated Release Cycle " + relCycle + "https://releases.example/releaseManagement/releaseCycles.jsp\n");
                        } catch (Exception e) {
                            //Failures creating the release cycle are ignored
                        }
                    }

                    // Release rows set relCycle and isSnapshot 0; the snapshot insert further down
                    // sets neither.
                    PreparedStatement addReleaseStat = conn.prepareStatement("insert into ccs_Project_Version (projectName,version,relCycle,created,isSnapshot) values (?,?,?,(select current_timestamp from dual),0)");
                    addReleaseStat.setString(1, projectName);
                    addReleaseStat.setString(2, releaseVersion);
                    addReleaseStat.setString(3, relCycle);
                    addReleaseStat.executeUpdate();
                    resp.getWriter().print("Added Release " + releaseVersion + " to project " + projectName + " https://releases.example/releaseManagement/projectVersions.jsp?projectName=" + projectName + "for Release Cycle " + relCycle + "https://releases.example/releaseManagement/releaseNotes.jsp?relCycle=" + relCycle + "\n");

                    // Removes the snapshot this release replaces: releaseVersion 2.1 deletes the
                    // row for 2.1-SNAPSHOT, and nothing changes if there is no such row.
                    PreparedStatement removeSnapshotStat = conn.prepareStatement("delete from ccs_Project_Version where projectName = ? and version = ?");
                    removeSnapshotStat.setString(1, projectName);
                    removeSnapshotStat.setString(2, releaseVersion + "-SNAPSHOT");
                    removeSnapshotStat.executeUpdate();

                    if (relCycle != null) {
                       // Points this project's entry for the cycle at the new release; if no entry
                       // exists, the update changes no rows.
                       PreparedStatement updateRelCycleVersions = conn.prepareStatement("update ccs_Release_Cycle_Versions set version = ? where projectName = ? and relCycle = ? ");
                       updateRelCycleVersions.setString(1, releaseVersion);
                       updateRelCycleVersions.setString(2, projectName);
                       updateRelCycleVersions.setString(3, relCycle);
                       updateRelCycleVersions.executeUpdate();
                    }

                }

                if (snapshotVersion != null && !"".equals(snapshotVersion)) {
                    // A failed snapshot insert does not stop the Jira step or change the status;
                    // exception types other than IOException and SQLException still reach the
                    // outer handler.
                    try {
                        PreparedStatement addSnapshotToProject = conn.prepareStatement("insert into ccs_Project_Version (projectName,version,created) values (?,?,(select current_timestamp from dual))");
                        addSnapshotToProject.setString(1, projectName);
                        addSnapshotToProject.setString(2, snapshotVersion);
                        addSnapshotToProject.executeUpdate();
                        resp.getWriter().print("Added Snapshot " + snapshotVersion + " to project " + projectName + "https://releases.example/releaseManagement/projectVersions.jsp?projectName=" + projectName + "\n");
                    } catch (IOException | SQLException e) {
                        //Failures adding the snapshot are ignored
                    }
                }

                if (projectJiraProject != null && !"".equals(projectJiraProject)) {
                    // A version that was not given stays null or empty and is passed on unchanged.
                    String jiraRelVersion = releaseVersion;
                    String jiraNextVersion = snapshotVersion;
                    // With a prefix, each non-empty version becomes prefix-version, so prefix ccs
                    // with release 2.1 gives ccs-2.1.
                    if (projectJiraPrefix != null && !"".equals(projectJiraPrefix)) {
                        if (jiraRelVersion != null && !"".equals(jiraRelVersion)) {
                            jiraRelVersion = projectJiraPrefix + "-" + jiraRelVersion;
                        }
                        if (jiraNextVersion != null && !"".equals(jiraNextVersion)) {
                            jiraNextVersion = projectJiraPrefix + "-" + jiraNextVersion;
                        }
                    }
                    try {
                        // Only a JSONException is reported in the body; any other exception from
                        // the Jira call reaches the outer handler and sets 500.
                        JiraVersionManagement.updateJiraVersions(projectJiraProject, jiraRelVersion, jiraNextVersion);
                    } catch (JSONException ex) {
                        resp.getWriter().print("Problem updating Jira projects\n");
                        resp.getWriter().print(ex.getMessage() + "\n");
                    }
                }
            } catch (Exception ex) {
                // Text already printed stays in the body ahead of this message.
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().print(ex.getMessage());
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException ex) {
                    // A close failure is appended to the body without changing the status.
                    resp.getWriter().print(ex.getMessage());
                }
            }
        } else {
            resp.getWriter().print("ReleaseManagementServlet: no projectName was provided.");
        }

    }

    /**
     * Used both for the echoed text and for the stored columns, so absent parameters are saved as
     * empty strings rather than SQL NULL.
     */
    private static String emptyStringIfNull(String value) {
        return value == null ? "" : value;
    }

}

// Stand-in for the outside class org.srs.web.base.db.ConnectionManager, which no registry serves:
// it hands out connections from the container's DataSource bound in JNDI under java:comp/env/.
package org.srs.web.base.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ConnectionManager {

    public static Connection getConnection(String name) throws NamingException, SQLException {
        DataSource dataSource = (DataSource) new InitialContext().lookup("java:comp/env/" + name);
        return dataSource.getConnection();
    }

}

/*
 * Keeps one JDBC connection to an Oracle database, reading its URL, user and password from a
 * properties file under keys prefixed by a database name, and connects as soon as it is built. The
 * connection, the current statement and the current result set are shared fields. Each call to
 * storeData, getData or getDataAsList opens a new statement and stores it in theStatement,
 * replacing the one held before. In safe mode, the default, auto-commit is off, so writes from
 * storeData need commit(). getDataAsList hands its result set to resultSetToArrayList to turn the
 * rows into maps.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class OracleDatabaseInterface implements DatabaseInterface {
    private Connection theConnection;
    private Statement theStatement;
    private ResultSet theResultSet;
    private String theURL;
    private String theUser;
    private String thePassword;
    private String theSchema;
    private Properties theProperties;


    //if this is set to false data sent to the database is set auto commit, else a

    //manual commit will be needed for data to be copied
    // to the database.
    private boolean safeMode = true;


    public OracleDatabaseInterface(File properties, String database) {
//get the properties
        theProperties = new Properties();
        // A missing or unreadable file is only printed, so the properties stay empty and the
        // getProperty calls below leave URL, user and password null before connect runs.
        try (FileInputStream in = new FileInputStream(properties.getAbsolutePath())) {
            theProperties.load(in);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }


        // Keys are the database name plus a suffix: for database "prod" the keys read are
        // "prod.url", "prod.user" and "prod.password".
        theURL = theProperties.getProperty(database + ".url");
        theUser = theProperties.getProperty(database + ".user");
        thePassword = theProperties.getProperty(database + ".password");

//connect to the database
        connect();
    }

    /**
     * Drops the references to the current statement and result set without closing them, then
     * opens a fresh plain statement on the same connection.
     */
    public void refresh() {
        theStatement = null;
        theResultSet = null;
        try {
            theStatement = theConnection.createStatement();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void connect() {
        try {
            // Loading the driver class by name registers it with DriverManager before
            // getConnection looks for a driver that accepts the URL.
            Class.forName("oracle.jdbc.driver.OracleDriver");
            theConnection = DriverManager.getConnection(theURL, theUser, thePassword);
            theStatement = theConnection.createStatement();
            // safeMode is only read here, so calling setSafeMode(true) after connecting does not
            // turn auto-commit off until connect runs again.
            if (safeMode) {
                theConnection.setAutoCommit(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e.getClass().getName() + ": " + e.getMessage());
            System.exit(0);
        }
        System.out.println("Opened database successfully");

    }

    public void disconnect() {
        try {
            theStatement.close();
            theConnection.close();
        } catch (SQLException sq) {
            sq.printStackTrace();
        }
    }

    public void destroy() {
        disconnect();
    }


    /**
     * Runs a statement that returns no rows on a new statement, which is closed in finally on
     * success or failure, and passes any SQLException on to the caller after printing it.
     */
    public void storeData(String query) throws SQLException {
        try {
            theStatement = theConnection.createStatement();
            theStatement.execute(query);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            theStatement.close();
        }
    }

    public void commit() throws SQLException {
        try {
            theConnection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only false changes the connection. Per JDBC, switching auto-commit on also commits a
     * transaction that is still open. Passing true just records the flag.
     */
    public void setSafeMode(boolean mode) {
        safeMode = mode;
        if (!safeMode) {
            try {
                theConnection.setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The statement stays open because the returned result set depends on it, and the caller gets
     * null if the query fails.
     */
    public ResultSet getData(String query) {
        theResultSet = null;
        try {
            theStatement = theConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            theResultSet = theStatement.executeQuery(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return theResultSet;
    }

    /**
     * Returns an empty list when the query yields no rows, null when it fails, and otherwise one
     * map per row.
     */
    public ArrayList getDataAsList(String query) {
        theResultSet = null;
        try {
            theStatement = theConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            theResultSet = theStatement.executeQuery(query);
            // next() checks for at least one row, and beforeFirst() rewinds so that
            // resultSetToArrayList starts at row one. The rewind needs the scroll-insensitive type
            // set above.
            if (!theResultSet.next()) {
                theStatement.close();
                return new ArrayList();
            }

            theResultSet.beforeFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        try {
            ArrayList ans = (ArrayList) resultSetToArrayList(theResultSet);
            theResultSet.close();
            theStatement.close();
            return ans;
        } catch (SQLException sqe) {
            sqe.printStackTrace();
        }
        return null;
    }

    /**
     * Reads from the current cursor position to the end. Each row becomes a HashMap from column
     * name to value, using JDBC's 1-based column indexes. When two columns share a name, the later
     * one overwrites the earlier in the map.
     */
    public List resultSetToArrayList(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        // 50 is only the starting capacity, and the list grows past it as rows are added.
        ArrayList list = new ArrayList(50);
        while (rs.next()) {
            HashMap row = new HashMap(columns);
            for (int i = 1; i <= columns; ++i) {
                row.put(md.getColumnName(i), rs.getObject(i));
            }
            list.add(row);
        }

        return list;
    }

    /**
     * Hands out the shared connection, so closing it through this reference affects every other
     * method here.
     */
    public Connection getTheConnection() {
        return theConnection;
    }
}

/*
 * Keeps one JDBC connection to a PostgreSQL database, reading URL, user, password and schema from
 * a properties file under keys prefixed by a database name, and connects as soon as it is built.
 * After connecting, it sets the session search_path to that schema, so queries can use unqualified
 * table names. Statement and result set are shared fields that storeData, getData and
 * getDataAsList replace on each call. In safe mode, the default, auto-commit is off and writes
 * need commit(). getDataAsList converts rows to maps through resultSetToArrayList.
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

public class PostgresDatabaseInterface implements DatabaseInterface {

    /**
     * Package-visible and true by default. It is read only when connect runs.
     */
    boolean safeMode = true;
    private Connection theConnection;
    private Statement theStatement;
    private ResultSet theResultSet;
    private String theURL;
    private String theUser;
    private String thePassword;
    private String theSchema;
    private Properties theProperties;

    public PostgresDatabaseInterface(File properties, String database) {
//get the properties
        theProperties = new Properties();
        // A missing or unreadable file is only printed, leaving the properties empty so that all
        // four getProperty calls below return null.
        try (FileInputStream in = new FileInputStream(properties.getAbsolutePath())) {
            theProperties.load(in);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }


        theURL = theProperties.getProperty(database + ".url");
        theUser = theProperties.getProperty(database + ".user");
        // For database "dev" the schema comes from the key "dev.schema", and likewise for the
        // other three keys.
        theSchema = theProperties.getProperty(database + ".schema");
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

    /**
     * Makes permanent the changes storeData sent while auto-commit was off, and rethrows any
     * SQLException after printing it.
     */
    public void commit() throws SQLException {
        try {
            theConnection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only false changes the connection, and per JDBC switching auto-commit on commits any open
     * transaction. Passing true just records the flag.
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

    public void connect() {
        try {
            Class.forName("org.postgresql.Driver");
            theConnection = DriverManager.getConnection(theURL, theUser, thePassword);
            theStatement = theConnection.createStatement();
            // The schema name goes inside single quotes, so a missing ".schema" key sets the path
            // to the literal text null. This runs before auto-commit is changed.
            theStatement.execute("set search_path to '" + theSchema + "'");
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

    /**
     * Closes the statement currently held in theStatement and then the connection. destroy below
     * does the same.
     */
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
     * Executes the text on a new statement and closes that statement in finally, whether the call
     * succeeds or fails. Any SQLException reaches the caller after being printed.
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

    /**
     * The statement is left open because the returned result set depends on it, and null is
     * returned when the query fails.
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

    public ArrayList getDataAsList(String query) {
        theResultSet = null;
        try {
            theStatement = theConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            theResultSet = theStatement.executeQuery(query);
            // next() checks for at least one row. beforeFirst() then rewinds so the conversion
            // starts at row one, which works because the statement was created scroll-insensitive.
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
            // Returns null if reading the rows or closing fails, and an empty list only in the
            // no-row case above.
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
     * Reads from the current cursor position to the end and builds one HashMap per row, keyed by
     * column name over indexes 1 to the column count. A repeated name keeps only the last column's
     * value.
     */
    public List resultSetToArrayList(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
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
}

/*
 * Declares the calls a database wrapper offers: connect, query, store, commit, switching safe
 * mode, disconnect and destroy.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public interface DatabaseInterface {
    /**
     * Interface fields are implicitly public static final, so each of these is a constant null;
     * implementing classes keep their connection state in fields of their own.
     */
    public Connection theConnection = null;

    public Statement theStatement = null;

    public PreparedStatement thePreparedStatement = null;

    public ResultSet theResultSet = null;

    public String theURL = null;

    public String theUser = null;

    public String thePassword = null;

    public Properties theProperties = null;

    public void storeData(String query) throws SQLException;

    public ResultSet getData(String query);

    public void connect();

    public void disconnect();

    public void destroy();

    public void setSafeMode(boolean mode);

    public void commit() throws SQLException;

}

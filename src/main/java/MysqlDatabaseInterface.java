/*
 * Wraps one JDBC connection to a MySQL database named by a prefix in a properties file. The
 * constructor loads the file, reads the prefix's url, user and password keys, and connects at
 * once. Safe mode starts on, so the connection runs without autocommit until setSafeMode(false) is
 * called, and writes need commit. The query methods share the theStatement and theResultSet
 * fields, so each call replaces what the previous one left there. getTheConnection exposes the raw
 * connection for prepared statements and transaction control.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class MysqlDatabaseInterface implements DatabaseInterface{

    /**
     * True at construction, so connect turns autocommit off and callers must commit their writes.
     */
    private boolean safeMode = true;

    private Connection theConnection;

    private Statement theStatement;

    private ResultSet theResultSet;

    private PreparedStatement thePS;

    private String theURL,theUser,thePassword,theSchema;

    private Properties theProperties = new Properties();

    /**
     * The database argument is a key prefix: "audit" reads audit.url, audit.user and
     * audit.password. If the file fails to load, the error is printed, the keys come back null,
     * and connect fails.
     */
    public MysqlDatabaseInterface(File properties,String database)
    {
        try (FileInputStream in = new FileInputStream(properties.getAbsolutePath())) {
            theProperties.load(in);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        this.theURL=theProperties.getProperty(database+".url");
        this.theUser=theProperties.getProperty(database+".user");
        this.thePassword=theProperties.getProperty(database+".password");
        this.connect();
    }

    public void connect(){

        try{

            // Loads the MySQL driver class by name so that DriverManager can find it.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            theConnection=DriverManager.getConnection(this.theURL,this.theUser,this.thePassword);
            theStatement=theConnection.createStatement();
            if(this.safeMode) theConnection.setAutoCommit(false);
        }catch(Exception e){

            e.printStackTrace();
            System.err.println(e.getClass().getName()+": "+e.getMessage());
            // Any connection error ends the whole process, with status 0.
            System.exit(0);

        }
        System.out.println("Opened database successfully");
    }

    public void disconnect(){

        try{
            theStatement.close();
            theConnection.close();

        }catch (SQLException sq){
            sq.printStackTrace();
        }
    }

    /**
     * Drops the current statement and result set and creates a new statement on the same
     * connection.
     */
    public void refresh()
    {

        theStatement=null;
        theResultSet=null;

        try{
            theStatement=theConnection.createStatement();
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    public void destroy()
    {
        disconnect();
    }

    public Connection getTheConnection() {
        return this.theConnection;
    }

    /**
     * Each call runs on a new statement closed in finally; errors are printed and rethrown.
     */
    public void storeData(String query) throws SQLException{

        try{
            theStatement=theConnection.createStatement();
            theStatement.execute(query);
        }catch (SQLException e){
            e.printStackTrace();
            throw e;
        }finally{
            theStatement.close();
        }
    }


    /**
     * Returns a scroll-insensitive, read-only result set, or null after a printed SQLException.
     * The statement stays open until a later call replaces theStatement.
     */
    public ResultSet getData(String query){

        theResultSet=null;
        try{
            theStatement=theConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            theResultSet=theStatement.executeQuery(query);

        }catch(SQLException e){
            e.printStackTrace();
        }
        return theResultSet;
    }

    public void commit() throws SQLException{

        try{
            theConnection.commit();
        }catch (SQLException e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Turning safe mode off sets autocommit on immediately. Turning it on only takes effect at the
     * next connect.
     */
    public void setSafeMode(boolean mode){

        this.safeMode=mode;
        if(!this.safeMode){
            try{
                theConnection.setAutoCommit(true);
            }catch(SQLException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads one row to test for emptiness, then rewinds with beforeFirst, which needs the
     * scrollable statement. No rows gives an empty list, and an error gives null. Otherwise it
     * returns resultSetToArrayList's rows and closes the result set and statement.
     */
    public ArrayList getDataAsList(String query)
    {
        theResultSet=null;
        try{
            theStatement=theConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            theResultSet=theStatement.executeQuery(query);
            if(!theResultSet.next())
            {
                theStatement.close();
                return new ArrayList();
            }
            else
            {
                theResultSet.beforeFirst();
            }
        }catch(SQLException e){
            e.printStackTrace();
            return null;
        }

        try
        {
            ArrayList ans= (ArrayList) resultSetToArrayList(theResultSet);
            theResultSet.close();
            theStatement.close();
            return ans;
        }catch(SQLException sqe){
            sqe.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one HashMap per row, keyed by column name. Columns that share a name collapse to the
     * last one's value. The capacity of 50 is only an initial size.
     */
    public List resultSetToArrayList(ResultSet rs) throws SQLException{
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        ArrayList list = new ArrayList(50);
        while (rs.next()){
            HashMap row = new HashMap(columns);
            for(int i=1; i<=columns; ++i){
                row.put(md.getColumnName(i),rs.getObject(i));
            }
            list.add(row);
        }

        return list;

    }
}

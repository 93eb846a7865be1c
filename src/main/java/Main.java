/*
 * Releases one dataset for download. Command-line options give a properties file, a dataset
 * accession and a prod or test target. The Oracle archive then supplies the dataset title, its DAC
 * with contact and organisation, and the files linked through runs and analyses with status 2. The
 * audit MySQL database supplies the organisation's stable id and each file's audit name. The
 * release writes dac, dataset and file rows to the downloader database and updates the audit
 * release status in one transaction. Steps share data only through static fields, so main's call
 * order matters, and mdb is reopened on a different database at several steps.
 */
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {
    /**
     * All progress and warning messages go through this one logger.
     */
    static Logger theLog = Logger.getLogger("Dataset Release");
    static Options options;
    static Properties theProperties ;
    static Website_Dac theDac;
    static String theBox;
    static Dataset theDataset;
    static TreeMap theFiles;
    private static Organisation theOrganisation;
    static PostgresDatabaseInterface pdb;
    static OracleDatabaseInterface odb;
    static MysqlDatabaseInterface mdb;
    static MysqlDatabaseInterface adb;
    static TreeMap fileIndex;
    /**
     * EGA_File entries from getArchivedFiles, in query order; addFilesDownloader walks them to
     * build the file rows.
     */
    static ArrayList allFiles;
    /**
     * Stable ids of allFiles in the same order; getAuditFiles binds one query parameter per entry.
     */
    static ArrayList stableIds;
    static final String firePath="/fire/A/ega/vol1";
    /**
     * Audit EGA_File entries keyed by stable id; a later row with the same id replaces an earlier
     * one.
     */
    static TreeMap theAuditFiles;
    /**
     * Set in main from the -db option; releaseDataset opens mdb on this database.
     */
    static String destinationDatabaseDownload;
    static String destinationDatabaseWebsite;

    /**
     * The -p, -d and -db options are required, so parsing throws ParseException when any is
     * missing and main exits with status 1. The optional full_release also takes a value, and only
     * the text "true" turns it on.
     */
    public static  void buildOptions(){
        options = new Options();
        Option o = new Option("p", true, "Path to properties File");
        o.setRequired(true);
        options.addOption(o);
        o = new Option("d", true, "EGA Dataset accession to be released");
        o.setRequired(true);
        options.addOption(o);
        o = new Option("db", true, "prod/test");
        o.setRequired(true);
        options.addOption(o);
        o = new Option("full_release", true, "set true if dac and dataset to be imported as well");
        o.setRequired(false);
        options.addOption(o);

    }

    /**
     * Returns the last dot-separated part, or the one before it when the name ends in gpg. For
     * example, "reads.bam.gpg" gives "bam", "calls.vcf" gives "vcf", and a name without dots comes
     * back whole.
     */
    public static String extractFileType(String file_name) {
        String[] bits = file_name.split("\\.");
        if (bits[bits.length - 1].equals("gpg"))
            return bits[bits.length - 2];
        else
            return bits[bits.length - 1];
    }


    /**
     * Needs theDataset set by getDataset, because the query joins that dataset through its policy
     * to the DAC. XMLTABLE yields one row per CONTACT element, and each row builds a new
     * Website_Dac, Contact and Organisation. Only the values from the last row therefore remain in
     * theDac and theOrganisation. An SQLException is printed, and the fields keep whatever they
     * held before.
     */
    public static void getDac(){
        ResultSet r= odb.getData("SELECT D .EGA_DAC_ID, D .EGA_DAC_ALIAS, dx.email, dy.title, dx. name,dx.organisation FROM EGA_DAC D, XMLTABLE( " +
                "'/DAC_SET/DAC/CONTACTS/CONTACT' PASSING D .EGA_DAC_XML COLUMNS email VARCHAR2(512) PATH '//@email', name VARCHAR2(512) PATH '//@name', organisation VARCHAR2(512) PATH '//@organisation') dx, "+
                "XMLTABLE( '/DAC_SET/DAC' PASSING D .EGA_DAC_XML COLUMNS title VARCHAR2(512) PATH 'TITLE') dy, EGA_POLICY ep, EGA_DATASET ed WHERE "+
                "ed.EGA_POLICY_ID = ep.EGA_POLICY_ID AND ep.EGA_DAC_ID = D .EGA_DAC_ID AND ed.EGA_DATASET_ID = "+ sqlLiteral(theDataset.getTheStableId()));
        Contact c;
        try {
            while (r.next()){
                String dac_stable_id= r.getString("EGA_DAC_ID");
                String dac_alias=r.getString("EGA_DAC_ALIAS");
                String dac_contact_email=r.getString("email");
                String dac_title=r.getString("TITLE");
                String dac_contact_name=r.getString("name");
                String organisation=r.getString("organisation");
                // The stable id is filled in later by getOrganisation, which looks the
                // organisation up by this name.
                theOrganisation= new Organisation(organisation,"null");
                theLog.info(dac_stable_id);
                theLog.info(dac_alias);
                theDac= new Website_Dac(dac_stable_id,dac_alias,dac_title);
                c= new Contact(dac_contact_name,dac_contact_email);
                c.setMain(true);
                theDac.addContact(c);
            }
            r.close();
        }catch (SQLException sqe){
            sqe.printStackTrace();
        }
    }

    /**
     * Builds theDataset from the accession's row, taking the title from the dataset XML. If no row
     * matches, theDataset stays null and main dereferences it straight after. An SQLException is
     * printed, not thrown.
     */
    public static void getDataset(String dataset){
        ResultSet r=odb.getData("SELECT d .ega_dataset_id, dx.title FROM EGA_DATASET d, XMLTABLE( "+
                "'/DATASETS/DATASET' PASSING D .EGA_DATASET_XML COLUMNS title VARCHAR2(512) PATH 'TITLE') dx where d ."+
                "ega_dataset_id = "+sqlLiteral(dataset) );
        try {
            while (r.next()){
                String dataset_stable_id= r.getString("EGA_DATASET_ID");
                String description=r.getString("TITLE");
                theDataset= new Dataset(dataset_stable_id,description);
            }
            r.close();
        }catch (SQLException sqe){
            sqe.printStackTrace();
        }
    }
    /**
     * Wraps the value in single quotes and doubles any embedded quote, so O'Neil becomes
     * 'O''Neil'. String.valueOf turns null into the unquoted word, giving 'null'.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Calls run in a fixed order: getDataset before getDac and getArchivedFiles, which read
     * theDataset. getDac runs before getOrganisation, which reads theOrganisation.
     * getArchivedFiles runs before getAuditFiles, which reads stableIds. getAuditFiles runs before
     * releaseDataset, which reads theAuditFiles.
     */
    public static void main(String[] args) throws SQLException {
        allFiles = new ArrayList();
        fileIndex = new TreeMap();
        stableIds= new ArrayList();
        buildOptions();
        CommandLineParser parser = new DefaultParser();
        String path="";
        String dataset="";
        String destination="";
        String full_release="";
        theFiles = new TreeMap();
        try {
            // parse the command line arguments
            CommandLine line = parser.parse(options, args);
            path = line.getOptionValue("p");
            dataset = line.getOptionValue("d");
            destination=line.getOptionValue("db");
            full_release=line.getOptionValue("full_release");
            // Any -db value other than "prod" selects the test downloader and website databases.
            if(destination.equals("prod")){
                destinationDatabaseDownload="downloader";
                destinationDatabaseWebsite="website";
            }else{
                destinationDatabaseDownload="downloader_test";
                destinationDatabaseWebsite="website_test";
            }
        } catch (ParseException exp) {
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
            System.exit(1);
        }
            // Runs only after parsing succeeds and exits with status 2 on a missing properties
            // file or a malformed accession.
            verifyArguments(path,dataset);
            theLog.info("Valid Arguments supplied");
            File properties_file = new File(path);
            pdb= new PostgresDatabaseInterface(properties_file,"dataset_release");
            odb= new OracleDatabaseInterface(properties_file,"erapro");
            theLog.info("Fetching Dataset");
            getDataset(dataset);
            odb.refresh();
            theLog.info(theDataset.getTheStableId()+" "+theDataset.getTheDescription());

            theLog.info("Fetching DAC");
            getDac();
            theLog.info(theDac.getTheStableId()+" "+theDac.getTheDescription());
            // Opens mdb on the audit database; getAuditFiles later closes it and opens a fresh
            // one.
            getOrganisation(path);
            theLog.info(theOrganisation.getTheStableId()+" "+theOrganisation.getTheName());
            getArchivedFiles();
            theLog.info("Fetching Audit files");
            getAuditFiles(path);
            theLog.info("Releasing dataset "+theDataset.getTheStableId());
            // Exceptions from the release propagate out of main after the rollback, so the destroy
            // calls below are then skipped.
            releaseDataset(path,full_release);
            pdb.destroy();
            odb.destroy();
            mdb.destroy();
            adb.destroy();
    }

    /**
     * Looks up the stable id by the organisation name from getDac. If several rows match, the last
     * one wins; if none match, the id stays as the constructor left it. Any exception is printed
     * and the run goes on.
     */
    private static void getOrganisation(String path) {
        mdb=new MysqlDatabaseInterface(new File(path),"audit");
        String organisationName=theOrganisation.getTheName();
        try {
            PreparedStatement ps=mdb.getTheConnection().prepareStatement("SELECT stable_id from organisation where name=?");
            ps.setString(1,organisationName);
            ResultSet r=ps.executeQuery();
            while (r.next()) {
                String stable_id = r.getString(1);
                theOrganisation.setTheStableId(stable_id);
            }
        }catch (Exception q){
            q.printStackTrace();
        }
    }

    /**
     * Reads and writes the released status through adb. Status 1 becomes 2, status 2
     * asks the operator whether to continue, and any other value ends the run with status 1.
     * System.exit skips the commit and the rollback in releaseDataset.
     */
    private static void updateReleaseStatus(String path) throws SQLException {
        try{
            String query="SELECT released from dataset WHERE stable_id =?";
            ResultSet result=null;
            try {
                PreparedStatement select=adb.getTheConnection().prepareStatement(query);
                select.setString(1,theDataset.getTheStableId());
                result=select.executeQuery();
            }catch (SQLException e){
                e.printStackTrace();
                throw e;
            }
            try {
                // Only the first branch writes, and its update stays uncommitted until
                // releaseDataset commits adb.
                while(result.next()){
                    int status_id= result.getInt("released");
                    if(status_id==1){
                        String updateQuery="UPDATE dataset SET released = ? WHERE stable_id =?";
                        PreparedStatement ps=adb.getTheConnection().prepareStatement(updateQuery);
                        ps.setInt(1,2);
                        ps.setString(2,theDataset.getTheStableId());
                        ps.addBatch();
                        ps.executeBatch();
                        ps.close();
                    }else if(status_id!=2) {
                        System.err.print("The dataset already has release status " + status_id + "\n");
                        throw new SQLException();
                    }else{
                        Scanner scanner=new Scanner(System.in);
                        System.out.print("The dataset already has release status 2 \n");
                        System.out.print("Do you still want to continue release? y/n ");
                        String input =scanner.next();
                        // Answering "y" continues the release without changing the status; any
                        // other word exits.
                        if(input.equals("y")){

                        }else{
                            theLog.warning("You have terminated the release of "+theDataset.getTheStableId());
                            System.exit(1);
                        }
                    }
                }
            }catch (SQLException q){
                System.err.print("Process terminated ");
                System.exit(1);
            }
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one placeholder per stable id, so three ids give "IN (?,?,?)", and binds each id in
     * stableIds order. Only rows with archive_status_id above 0 are kept. With no ids the list is
     * empty, MySQL rejects "IN ()", the error is printed, and theAuditFiles stays empty.
     */
    private static void getAuditFiles(String path) {
        // Closes the audit connection opened by getOrganisation before opening a new one.
        mdb.destroy();
        mdb=new MysqlDatabaseInterface(new File(path),"audit");
        theAuditFiles= new TreeMap();
        StringBuilder placeholders= new StringBuilder();
        for(int i=0;i<stableIds.size();i++){
            placeholders.append(i==0?"?":",?");
        }
        String sQuery="SELECT run_analysis_accession,file_name,stable_id,archive_status_id from audit_file WHERE stable_id IN ("+ placeholders +") and archive_status_id > 0 ";
        try {
            PreparedStatement ps=mdb.getTheConnection().prepareStatement(sQuery);
            for(int i=0;i<stableIds.size();i++){
                ps.setString(i+1,(String)stableIds.get(i));
            }
            ResultSet r=ps.executeQuery();
            while(r.next()){
                String accession=r.getString("run_analysis_accession");
                String name= r.getString("file_name");
                String stable_id= r.getString("stable_id");
                int status= r.getInt("archive_status_id");
                // theBox is not assigned in this class, so every audit entry gets the field's
                // current value as its box.
                EGA_File egaf= new EGA_File(theBox,stable_id,name,status,accession);
                theAuditFiles.put(stable_id,egaf);
            }
        }catch (SQLException q){
            q.printStackTrace();
        }catch (NullPointerException q){
            q.printStackTrace();
        }

    }
    /**
     * Both connections run without autocommit, so everything written here is committed together or
     * rolled back together when an exception reaches this method, which then throws it on. The Dac
     * is inserted before the dataset that refers to it. The finally block restores autocommit and
     * closes both connections.
     */
    private static void releaseDataset(String path,String full_release) throws SQLException {
        // mdb now points at the downloader database for the inserts, and adb gets its own audit
        // connection for the status update.
        mdb.destroy();
        mdb= new MysqlDatabaseInterface(new File(path),destinationDatabaseDownload);
        adb=new MysqlDatabaseInterface(new File(path),"audit");
        try{
            mdb.getTheConnection().setAutoCommit(false);
            adb.getTheConnection().setAutoCommit(false);
            // Without full_release set to "true", only file rows are written and the release
            // status is not touched.
            if(full_release!=null && full_release.equals("true")) {
                addDacDownloader();
                addDatasetDownloader();
                updateReleaseStatus(path);
            }
            addFilesDownloader();
            mdb.getTheConnection().commit();
            adb.getTheConnection().commit();
        }catch(Exception s){
            mdb.getTheConnection().rollback();
            adb.getTheConnection().rollback();
            throw s;
        } finally{
            adb.getTheConnection().setAutoCommit(true);
            adb.getTheConnection().close();
            mdb.getTheConnection().setAutoCommit(true);
            mdb.getTheConnection().close();
        }

    }

    /**
     * Replaces mdb with a connection to the given database and inserts one dac row from theDac.
     * Errors are printed, not thrown.
     */
    private static void addDacWebsite(File file, String destination) {
        mdb= new MysqlDatabaseInterface(file,destination);
        theLog.info("Adding "+theDac.getTheStableId());
        try{
            PreparedStatement ps=mdb.getTheConnection().prepareStatement("INSERT into dac " +
                    "(name,url,stable_id,contact_person,email) VALUES(?,?,?,?,?)");
            ps.setString(1,theDac.getTheTitle());
            ps.setString(2,theDac.getTheURL());
            ps.setString(3,theDac.getTheStableId());
            ps.setString(4,theDac.getTheContactName());
            ps.setString(5,theDac.getTheContactEmail());
            ps.addBatch();
            ps.executeBatch();
        }catch (SQLException q){
            q.printStackTrace();
        }

    }

    /**
     * Inserts one row per distinct dataset and file pair. The "dataset-file" key skips files that
     * appear more than once in allFiles. Every file needs an entry in theAuditFiles; otherwise
     * getTheName throws NullPointerException, and releaseDataset rolls the release back.
     */
    private static void addFilesDownloader() throws SQLException {
        try{
            PreparedStatement ps=mdb.getTheConnection().prepareStatement("INSERT into file (dataset_stable_id," +
                    "stable_id,index_name,status,packet_stable_id,file_name) VALUES(?,?,?,?,?,?)");
            // Holds "dataset-file" keys for rows already added, so each file appears at most once
            // in the batch.
            HashSet already_added= new HashSet();
            Iterator all_files_iterator= allFiles.iterator();
            while (all_files_iterator.hasNext()){
                EGA_File egaf= (EGA_File)all_files_iterator.next();
                EGA_File audit_file= (EGA_File)theAuditFiles.get(egaf.getTheStableId());
                String audit_file_name= audit_file.getTheName();
                theLog.info(" egaf "+egaf);
                if(!already_added.contains(theDataset.getTheStableId()+"-"+egaf.getTheStableId())) {
                    ps.setString(1, theDataset.getTheStableId());
                    ps.setString(2, egaf.getTheStableId());
                    // index_name, status and packet_stable_id get fixed values; packet_stable_id
                    // is the four-letter text "NULL", not SQL NULL.
                    ps.setString(3, "keke.txt");
                    ps.setString(4, "available");
                    ps.setString(5, "NULL");
                    ps.setString(6, audit_file_name);
                    ps.addBatch();
                    already_added.add(theDataset.getTheStableId() + "-" + egaf.getTheStableId());
                }
            }
            System.out.println("Files Import Successful!");
            // Counts every entry of allFiles, including duplicates skipped above.
            System.out.println("Total "+ allFiles.size()+" imported");
            // The whole batch is sent once after the loop; a failure rethrows so that
            // releaseDataset rolls back.
            ps.executeBatch();
            ps.close();
        }catch(SQLException e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Inserts the DAC row that addDatasetDownloader's row refers to by dac_stable_id. Exceptions
     * are printed and swallowed here, so releaseDataset still commits the other writes.
     */
    private static void addDacDownloader() {
        try{
            PreparedStatement ps=mdb.getTheConnection().prepareStatement("INSERT into dac (stable_id,description) VALUES (?,?)");
            ps.setString(1,theDac.getTheStableId());
            ps.setString(2,theDac.getTheDescription());
            ps.addBatch();
            ps.executeBatch();
            ps.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inserts the dataset row linked to theDac's stable id. As in addDacDownloader, exceptions are
     * printed and not passed on to the rollback.
     */
    private static void addDatasetDownloader() {
        try{
            PreparedStatement ps=mdb.getTheConnection().prepareStatement("INSERT into dataset" +
                    " (stable_id,description,dac_stable_id) VALUES(?,?,?)");
            ps.setString(1,theDataset.getTheStableId());
            ps.setString(2,theDataset.getTheDescription());
            ps.setString(3,theDac.getTheStableId());
            ps.addBatch();
            ps.executeBatch();
            ps.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Collects files of runs and analyses with status 2 that are linked to the dataset. UNION
     * removes accessions present in both. Each file gets archive status 28 and the text "null" as
     * its object accession. stableIds is filled in the same order as allFiles. An SQLException
     * ends the run before anything is released.
     */
    private static void getArchivedFiles() throws SQLException {
        String sQuery= "SELECT * FROM ERA.EGA_SUBMISSION_FILE_ARCHIVED WHERE OBJECT_ACCESSION IN \n" +
                "(\n" +
                "SELECT distinct r.ega_id from ERA.EGA_DATASET ed, ERA.RUN_EGA_DATASET red, ERA.RUN r \n" +
                "WHERE red.EGA_DATASET_ID=ed.EGA_DATASET_ID\n" +
                "AND r.RUN_ID=red.RUN_ID\n" +
                "AND ed.EGA_DATASET_ID="+sqlLiteral(theDataset.getTheStableId())+" AND r.STATUS_ID=2\n" +
                "UNION\n" +
                "SELECT distinct an.ega_id from ERA.EGA_DATASET ed, ERA.ANALYSIS_EGA_DATASET aed, ERA.ANALYSIS an \n" +
                "WHERE aed.EGA_DATASET_ID=ed.EGA_DATASET_ID\n" +
                "AND an.ANALYSIS_ID=aed.ANALYSIS_ID\n" +
                "AND ed.EGA_DATASET_ID="+sqlLiteral(theDataset.getTheStableId())+" AND an.STATUS_ID=2\n" +
                ")";
        ResultSet r=odb.getData(sQuery);
        while (r.next()){
            // The archive's directory name becomes the file's box.
            String box= r.getString("DIR_NAME");
            String name= r.getString("FILE_NAME");
            String stable_id=r.getString("EGA_FILE_ID");
            EGA_File egaf= new EGA_File(box,stable_id,name,28,"null");
            allFiles.add(egaf);
            stableIds.add(stable_id.toString());
        }


    }


    /**
     * The accession must start with "EGAD" and be 15 characters long, as in EGAD00001000001.
     * Either failure exits with status 2.
     */
    private static void verifyArguments(String path, String dataset) {
        if(!(new File(path).exists())){
            theLog.warning("Properties File does not exist");
            System.exit(2);
        }
        if(!dataset.startsWith("EGAD") || dataset.length()!=15){
            theLog.warning("Malformed EGA dataset Accession");
            System.exit(2);
        }
    }



}

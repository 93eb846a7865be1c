/*
 * Tests Main end to end by starting it as a separate JVM on the test classpath, writing given text
 * to its standard input and checking its exit code. It then reads the rows left in two databases,
 * downloader_test and audit. Before each test, reset empties dac, dataset and file in
 * downloader_test and sets every audit_file archive_status_id and every audit dataset released
 * value to 1, so each test starts from the same rows. Every database call opens a new JDBC
 * connection from keys in release.properties. query flattens rows into strings, so whole results
 * compare as lists with assertEquals.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs Main as a child process, since it ends with System.exit, against the databases and sample
 * data that setup.sh loads.
 */
class MainTest {
    static final String PROPERTIES = "release.properties";
    static final String DATASET = "EGAD00001000001";
    /**
     * Each entry is stable_id and file_name joined by one space, which is the shape query returns
     * for the file table ordered by stable_id.
     */
    static final List<String> RELEASED_FILES = List.of(
            "EGAF00001000001 /ega/box1/sample1.bam.cip",
            "EGAF00001000002 /ega/box1/sample1.bam.bai.cip",
            "EGAF00001000003 /ega/box2/calls.vcf.gz.cip");

    @BeforeEach
    void reset() throws Exception {
        update("downloader_test", "DELETE FROM dac");
        update("downloader_test", "DELETE FROM dataset");
        update("downloader_test", "DELETE FROM file");
        // The rollback test sets one file to 0, so this puts every file back to 1.
        update("audit", "UPDATE audit_file SET archive_status_id = 1");
        setReleaseStatus(1);
    }

    @Test
    void missingRequiredOptionExitsOne() throws Exception {
        // There is no -db option here, and the expected exit code is 1.
        assertEquals(1, run("", "-p", PROPERTIES, "-d", DATASET));
    }

    @Test
    void badArgumentsExitTwo() throws Exception {
        // A properties file that does not exist gives exit code 2.
        assertEquals(2, run("", "-p", "missing.properties", "-d", DATASET, "-db", "test"));
        // This dataset id has 14 characters, one fewer than DATASET, and also gives exit code 2.
        assertEquals(2, run("", "-p", PROPERTIES, "-d", "EGAD0000100000", "-db", "test"));
    }

    @Test
    void releaseToTestWritesFilesOfStatusTwoRunsAndAnalyses() throws Exception {
        assertEquals(0, run("", "-p", PROPERTIES, "-d", DATASET, "-db", "test"));
        assertEquals(RELEASED_FILES, query("downloader_test", "SELECT stable_id, file_name FROM file ORDER BY stable_id"));
        assertEquals(List.of(), query("downloader_test", "SELECT stable_id FROM dac"));
        // Without -full_release, released keeps the value 1 that reset set.
        assertEquals(List.of("1"), query("audit", "SELECT released FROM dataset"));
    }

    @Test
    void fullReleaseWritesDacAndDatasetAndAdvancesStatus() throws Exception {
        assertEquals(0, fullRelease(""));
        assertEquals(List.of("EGAC00001000001 sample_dac"),
                query("downloader_test", "SELECT stable_id, description FROM dac"));
        assertEquals(List.of(DATASET + " Sample sequencing dataset EGAC00001000001"),
                query("downloader_test", "SELECT stable_id, description, dac_stable_id FROM dataset"));
        assertEquals(RELEASED_FILES, query("downloader_test", "SELECT stable_id, file_name FROM file ORDER BY stable_id"));
        assertEquals(List.of("2"), query("audit", "SELECT released FROM dataset"));
    }

    @Test
    void releaseStatusTwoAsksBeforeReleasingAgain() throws Exception {
        setReleaseStatus(2);
        // Both "n" and empty input, where stdin is closed at once, give exit code 1 and leave
        // dataset empty. Only "y" goes on to release, and released stays 2.
        assertEquals(1, fullRelease("n\n"));
        assertEquals(List.of(), query("downloader_test", "SELECT stable_id FROM dataset"));
        assertEquals(1, fullRelease(""));
        assertEquals(List.of(), query("downloader_test", "SELECT stable_id FROM dataset"));
        assertEquals(0, fullRelease("y\n"));
        assertEquals(List.of(DATASET), query("downloader_test", "SELECT stable_id FROM dataset"));
        assertEquals(List.of("2"), query("audit", "SELECT released FROM dataset"));
    }

    @Test
    void failedFileImportRollsBackTheWholeRelease() throws Exception {
        // With one file at status 0, the run exits 1 and none of the three files are written, not
        // even the ones that come before it.
        update("audit", "UPDATE audit_file SET archive_status_id = 0 WHERE stable_id = 'EGAF00001000002'");
        assertEquals(1, fullRelease(""));
        assertNothingReleased(List.of());

        update("audit", "UPDATE audit_file SET archive_status_id = 1");
        // The unique key makes Main's insert of EGAF00001000002 for DATASET collide with the row
        // below. Only that row may remain afterwards.
        update("downloader_test", "ALTER TABLE file ADD UNIQUE KEY dataset_file (dataset_stable_id, stable_id)");
        try {
            update("downloader_test", "INSERT INTO file (dataset_stable_id, stable_id) VALUES ('" + DATASET + "', 'EGAF00001000002')");
            assertEquals(1, fullRelease(""));
            assertNothingReleased(List.of("EGAF00001000002"));
        } finally {
            // reset deletes rows but does not change the schema, so the key is dropped here even
            // when an assertion fails.
            update("downloader_test", "ALTER TABLE file DROP KEY dataset_file");
        }
    }

    static void assertNothingReleased(List<String> files) throws Exception {
        assertEquals(List.of(), query("downloader_test", "SELECT stable_id FROM dac"));
        assertEquals(List.of(), query("downloader_test", "SELECT stable_id FROM dataset"));
        assertEquals(files, query("downloader_test", "SELECT stable_id FROM file"));
        assertEquals(List.of("1"), query("audit", "SELECT released FROM dataset"));
    }

    @Test
    void otherReleaseStatusExitsOneWithoutWriting() throws Exception {
        setReleaseStatus(3);
        assertEquals(1, fullRelease(""));
        assertEquals(List.of(), query("downloader_test", "SELECT stable_id FROM dataset"));
        assertEquals(List.of("3"), query("audit", "SELECT released FROM dataset"));
    }

    @Test
    void extractFileTypeSkipsTheGpgEnding() {
        assertEquals("bam", Main.extractFileType("sample1.bam.gpg"));
        assertEquals("vcf", Main.extractFileType("calls.vcf"));
    }

    static int fullRelease(String input) throws IOException, InterruptedException {
        return run(input, "-p", PROPERTIES, "-d", DATASET, "-db", "test", "-full_release", "true");
    }

    static int run(String input, String... args) throws IOException, InterruptedException {
        // Passing the test JVM's classpath lets the child find Main and the JDBC driver. The java
        // command is resolved from PATH.
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), "Main"));
        command.addAll(List.of(args));
        // Output is discarded and stderr is merged into it, so the child cannot block on a full
        // pipe that nobody reads.
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin after the write gives the child end of stream. With an empty input, any
        // prompt therefore sees end of stream straight away.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return p.waitFor();
    }

    static Connection connect(String database) throws IOException, SQLException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(PROPERTIES)) {
            properties.load(in);
        }
        // For database "audit", the keys read are audit.url, audit.user and audit.password.
        return DriverManager.getConnection(properties.getProperty(database + ".url"),
                properties.getProperty(database + ".user"), properties.getProperty(database + ".password"));
    }

    static void setReleaseStatus(int status) throws Exception {
        // There is no WHERE clause, so this sets every dataset row in audit.
        update("audit", "UPDATE dataset SET released = " + status);
    }

    static void update(String database, String sql) throws Exception {
        try (Connection c = connect(database); Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
    }

    /** Each row as its columns joined by single spaces. */
    static List<String> query(String database, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(database); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            while (r.next()) {
                List<String> columns = new ArrayList<>();
                // JDBC column indexes start at 1. A SQL NULL comes back as null and is joined as
                // the text "null".
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                    columns.add(r.getString(i));
                }
                rows.add(String.join(" ", columns));
            }
        }
        return rows;
    }
}

/*
 * Integration tests that drive both workers against a console at CONSOLE_HOST. That is the local
 * machine unless the system property console.host names another. Before any test, ConsoleStub is
 * started with a temporary jobs folder, and the assertions expect each received job to be stored
 * in a subfolder named after the login. Each test copies a spool resource into a fresh folder,
 * runs a worker and waits for it. It then checks the stored job. The upload tests also query a SQL
 * Server table for a matching record completed in the last two minutes.
 */
package open.lpd.printclient;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import open.lpd.common.AppLogger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ConsoleStub;

public class FileUploadWorkerTest {

    // the SmartPay console to test against: the stand-in on this machine unless set
    private static final String CONSOLE_HOST = System.getProperty("console.host", "127.0.0.1");
    private static Path jobsFolder;

    @BeforeClass
    public static void StartConsoleStub() throws Exception {
        // Created once and shared by every test in the class, so jobs stored by earlier tests
        // remain.
        jobsFolder = Files.createTempDirectory("SmartPayConsoleJobs");
        ConsoleStub.main(new String[] { jobsFolder.toString() });
    }

    // the client deletes the job file's folder when it is done, so each job is a copy in a folder of its own
    public File CopyToJobFolder(File original) throws Exception {
        Path jobFolder = Files.createTempDirectory("SmartPayTestJob");
        return Files.copy(original.toPath(), jobFolder.resolve(original.getName())).toFile();
    }

    /**
     * Looks under spoolFiles/ first and falls back to the classpath root. When neither holds the
     * file it returns null, and the caller's toURI then throws NullPointerException.
     */
    public URL GetSpoolFileUrl(String fileName) {
        URL spoolFileUrl = getClass().getClassLoader().getResource("spoolFiles/" + fileName);
        if (spoolFileUrl == null)
            spoolFileUrl = getClass().getClassLoader().getResource(fileName);
        return spoolFileUrl;
    }

    @Test
    public void TestUploadPrintClient() {
        CloseableHttpResponse response = null;
        try {
            String requestUrl = "http://" + CONSOLE_HOST + ":3335/RestfulService/PrintClientFileUpload";
            String LoginName = "1234";
            String Password = "5678";
            String FileType = "txt";

            String fileName = "00062.SPL";
            URL spoolFileUrl = GetSpoolFileUrl(fileName);
            File dataFile = CopyToJobFolder(new File(spoolFileUrl.toURI()));

            AppLogger logger = new AppLogger();
            JFrame frame = new JFrame("SmartPay Print Client");

            PrintClientFileUploadWorker worker = new PrintClientFileUploadWorker(requestUrl, LoginName, Password, FileType, dataFile);
            worker.logger = logger;
            worker.frame = frame;
            worker.execute();
            boolean isSuccess = false;
            // This will block until the background operation is done
            response = worker.get();

            // Applies the same rule as the worker: a 2xx status and a body equal to "Success",
            // ignoring case.
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity content = response.getEntity();
            String responseString = EntityUtils.toString(content, "UTF-8");
            if (statusCode >= 200 && statusCode < 300 && responseString.equalsIgnoreCase("Success")) {
                isSuccess = true;
            }

            // The pause gives the console time to record the job before the database check, whose
            // query looks back only two minutes.
            Thread.sleep(3000);
            GetSP40SaveJob(LoginName, Password, fileName);
            Assert.assertTrue(isSuccess);
            // Passes only if the console stored the uncompressed original bytes under the login's
            // folder with the same file name.
            Assert.assertArrayEquals(Files.readAllBytes(Path.of(spoolFileUrl.toURI())),
                    Files.readAllBytes(jobsFolder.resolve(LoginName).resolve(fileName)));
        } catch (Exception ex) {
            // Wrapping turns any exception, including one rethrown by get(), into a test failure
            // that keeps its cause.
            throw new AssertionError(ex);
        }
    }

    @Test
    public void TestUploadLPD() {
        try {
            // the console's host as the client takes it from a console URL, here one that names no queue
            WebServiceConfig console = new WebServiceConfig();
            console.setUrl("lpd://" + CONSOLE_HOST);
            String lpdHost = console.getLpdHost();
            String LoginName = "7777";
            String Password = "8888";

            String fileName = "00125.SPL";
            URL spoolFileUrl = GetSpoolFileUrl(fileName);
            File dataFile = CopyToJobFolder(new File(spoolFileUrl.toURI()));
            String newPath = "";
            // The worker sends the returned path, not dataFile. The checks below expect the stored
            // job to contain PJL comment lines with the user ID and password.
            newPath = Utils.InsertUserPWToSpoolFile(dataFile,LoginName,Password);
            System.out.println("Updated Spool File Folder Path: " + newPath);

            AppLogger logger = new AppLogger();
            JFrame frame = new JFrame("SmartPay Print Client");

            LpdRequestWorker worker = new LpdRequestWorker(lpdHost, newPath, fileName);
            worker.logger = logger;
            worker.frame = frame;
            worker.execute();
            // This will block until the background operation is done
            worker.get();
            // Login 7777 is used only by this test, so the first file listed in its folder is
            // taken as the job just sent.
            try (Stream<Path> stored = Files.list(jobsFolder.resolve(LoginName))) {
                // ISO-8859-1 maps every byte to one character, so binary spool data reads without
                // decoding errors and the ASCII PJL text can be searched.
                String job = Files.readString(stored.findFirst().get(), StandardCharsets.ISO_8859_1);
                Assert.assertTrue(job.contains("@PJL COMMENT USERID=\"7777\""));
                Assert.assertTrue(job.contains("@PJL COMMENT PWD=8888"));
            }

            Thread.sleep(3000);
            GetSP40SaveJob(LoginName, Password, fileName);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void TestRefusedUploadFails() throws Exception {
        File dataFile = CopyToJobFolder(new File(GetSpoolFileUrl("00062.SPL").toURI()));
        JTextArea message = new JTextArea();
        // the console refuses a form without a password
        PrintClientFileUploadWorker worker = new PrintClientFileUploadWorker(
                "http://" + CONSOLE_HOST + ":3335/RestfulService/PrintClientFileUpload", "1234", "", "txt", dataFile);
        worker.logger = new AppLogger();
        worker.frame = new JFrame("SmartPay Print Client");
        worker.gConfigMsgLabel = message;
        worker.execute();

        Assert.assertEquals("Failed to submit.", ClientWindow.closeDialog(worker.frame, "Submit Error"));
        Assert.assertEquals("Failed to submit.", message.getText());
        // done shows a modal dialog before it deletes anything, so the folder is removed only
        // after the dialog closes and has to be waited for.
        ClientWindow.waitFor(() -> !dataFile.getParentFile().exists());
    }

    public void GetSP40SaveJob(String userName, String Password, String FileName) {
        String serverName = CONSOLE_HOST;
        String databaseName = "SmartPayLocalDB";
        String user = "smartpay";
        String password = "<db-password>";

        // Connection URL with all parameters
        String connectionUrl = "jdbc:sqlserver://" + serverName + ":1433;";
        connectionUrl += "databaseName=" + databaseName + ";";
        connectionUrl += "encrypt=true;trustServerCertificate=true;";

        ResultSet resultSet = null;
        // Matches on user, passcode and file name, and counts only jobs whose CompletedAt falls
        // within the last two minutes by the database server's clock.
        String selectSql = "SELECT * from SecurePrintJobList where UserName = ? and Passcode = ? and FileName = ? and CompletedAt >= DATEADD(minute, -2, GETDATE());";
        try (Connection connection = DriverManager.getConnection(connectionUrl, user, password);
             PreparedStatement pstmt = connection.prepareStatement(selectSql);) {
            System.out.println("Connection successful!");
            pstmt.setNString(1, userName);
            pstmt.setNString(2, Password);
            pstmt.setNString(3, FileName);
            resultSet = pstmt.executeQuery();
            int recCount = 0;
            while (resultSet.next()) {
                System.out.println(resultSet.getString(2) + " " + resultSet.getString(3) + " " + resultSet.getString(6));
                recCount += 1;
            }
            System.out.println("recCount : " + recCount);
            // An SQLException is only printed, so an unreachable database does not fail the test;
            // only a reachable one with no matching row does.
            Assert.assertTrue("No Return record", recCount > 0);
        } catch (SQLException e) {
            System.err.println("Database connection failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void TestHasSaveJobSuccessful() {
        GetSP40SaveJob("4444", "8888", "00062.SPL");
    }
}

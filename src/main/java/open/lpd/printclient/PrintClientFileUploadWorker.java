/*
 * Uploads a gzip-compressed print file as an HTTP multipart form on a background thread. Then, on
 * the Swing event thread, it judges the response, shows a dialog, re-enables the window, deletes
 * the file's folder and closes the window. Setup follows LpdRequestWorker: construct it, assign
 * the public logger and frame fields (and the message text area if wanted), then call execute. The
 * upload counts as a success only with a 2xx status and a body equal to "Success", ignoring case.
 */
package open.lpd.printclient;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import open.lpd.common.AppLogger;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class PrintClientFileUploadWorker extends SwingWorker<CloseableHttpResponse, Void> {
    private final String requestUrl;
    private final String LoginName;
    private final String Password;
    private final String FileType;
    private final File printFile;

    public AppLogger logger;
    public JFrame frame;
    public JTextArea gConfigMsgLabel = null;

    private void SetMsgConfigMsgLabel(String message) {
        if (gConfigMsgLabel != null){
            gConfigMsgLabel.setText(message);
        }
    }

    public PrintClientFileUploadWorker(String requestUrl, String LoginName, String Password, String FileType, File printFile) {
        this.requestUrl = requestUrl;
        this.LoginName = LoginName;
        this.Password = Password;
        this.FileType = FileType;
        this.printFile = printFile;
    }

    /**
     * Reads the whole file into memory and returns its gzip form. Closing the gzip stream before
     * toByteArray writes the final block and trailer, so that order matters. A read failure is
     * logged and rethrown to postRequest.
     */
    public byte[] CompressFile(File inFile) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            byte[] fileByteAry = Files.readAllBytes(inFile.toPath());
            gzip.write(fileByteAry);
            gzip.close();
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        }
        return out.toByteArray();
    }

    @Override
    protected CloseableHttpResponse doInBackground() throws Exception {
        return postRequest(requestUrl, LoginName, Password, FileType, printFile);
    }

    /**
     * Each request gets its own default client. The response goes back through get() to done,
     * which reads its status and body.
     */
    private CloseableHttpResponse postRequest(String requestUrl, String LoginName, String Password, String FileType, File printFile) throws IOException, InterruptedException {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost uploadFile = new HttpPost(requestUrl);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The credentials are sent as plain text parts next to the file part.
        builder.addTextBody("LoginName", LoginName);
        builder.addTextBody("Password", Password);
        builder.addTextBody("FileType", "P");
        // URL-encoding keeps spaces and non-ASCII characters out of the part's file name; for
        // example "my job.SPL" is sent as "my+job.SPL".
        String encodedFileName = URLEncoder.encode(printFile.getName(), StandardCharsets.UTF_8);
        byte[] printFileByteAry = CompressFile(printFile);
        builder.addBinaryBody(
                "printFile",
                printFileByteAry,
                ContentType.APPLICATION_OCTET_STREAM,
                encodedFileName
        );

        HttpEntity multipart = builder.build();
        uploadFile.setEntity(multipart);
        return httpClient.execute(uploadFile);
    }

    @Override
    protected void done() {
        // Get result (this will throw ExecutionException if an exception occurred in doInBackground)
        boolean isSuccess = false;
        try {
            CloseableHttpResponse response = get();

            // Check HTTP status and parse the response body (expecting "Success")
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity content = response.getEntity();
            String responseString = EntityUtils.toString(content, "UTF-8");
            // For example, status 200 with body "success" is a success, 200 with "Error" is logged
            // as an unsuccessful response, and 500 is logged as a connection failure whatever the
            // body says.
            if (statusCode >= 200 && statusCode < 300) {
                if (responseString.equalsIgnoreCase("Success")) {
                    isSuccess = true;
                    logger.info("Post successfully.");
                } else {
                    logger.error("Post unsuccessful response: " + responseString);
                }
            } else {
                logger.error("Post connection failure: " + response);
            }
        } catch (Exception ex) {
            // Reached when the upload threw an exception or when reading the response body failed.
            logger.error("Post request exception.", ex);
        } finally {
            // Show success/error message
            if (isSuccess) {
                JOptionPane.showMessageDialog(frame, "Submitted successfully.", "Submit Success", JOptionPane.INFORMATION_MESSAGE);
            } else {
                SetMsgConfigMsgLabel("Failed to submit.");
                JOptionPane.showMessageDialog(frame, "Failed to submit.", "Submit Error", JOptionPane.ERROR_MESSAGE);
            }

            // Re-enable components
            for (Component comp : frame.getComponents()) {
                comp.setEnabled(true);
            }
            try {
                File printFileDir = printFile.getParentFile();
                // This removes the entire parent folder after either outcome, so the file must not
                // share a folder with anything that should be kept.
                FileUtils.forceDelete(printFileDir);
                logger.info("Deleted Print File :" + printFileDir.toString());
            } catch (IOException e) {
                logger.info("Deleted Print File Failed :" + e.getMessage());
            }

            frame.dispose();
            logger.info("Close SmartPay Print Client.");
        }
    }
}

/*
 * Sends one spool file to a print server over the LPD protocol on a background thread. Then, on
 * the Swing event thread, it reports the outcome, re-enables the window, deletes the file's folder
 * and closes the window. The caller builds it with a host, a file path and a document name, and
 * assigns the public logger and frame fields. It may also assign the message text area. Then it
 * calls execute. frame must be non-null before done runs, because done uses it directly.
 */
package open.lpd.printclient;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import open.lpd.client.LpdClientProtocol;
import open.lpd.common.AppLogger;

import org.apache.commons.io.FileUtils;

public class LpdRequestWorker extends SwingWorker<Void, Void> {
    private final String host;
    private final String filePath;
    private final String docName;

    /**
     * Only static methods are called through this reference, so they work even if it is left null.
     */
    public AppLogger logger;
    public JFrame frame;
    public JTextArea gConfigMsgLabel = null;

    /**
     * Writes to the optional text area only when one was assigned. The failure branch of done is
     * the only caller.
     */
    private void SetMsgConfigMsgLabel(String message) {
        if (gConfigMsgLabel != null){
            gConfigMsgLabel.setText(message);
        }
    }

    public LpdRequestWorker(String host, String filePath, String docName) {
        this.host = host;
        this.filePath = filePath;
        this.docName = docName;
    }

    @Override
    protected Void doInBackground() throws Exception {
        lpdRequest(host, filePath, docName);
        return null;
    }

    /**
     * Sends a file to a network printer via the LPD protocol.
     *
     * @throws IOException If any exceptions carried from the LPD protocol transactions.
     */
    private void lpdRequest(String host, String filePath, String docName) throws IOException {
        // Try-with-resources closes the socket after the job is sent or has failed. connect is
        // given no timeout, so an unreachable host blocks until the system gives up.
        try (Socket socket = new Socket()) {
            // 515 is the standard LPD port, and the job always goes to the queue "lp".
            int port = 515;
            String queue = "lp";
            socket.connect(new InetSocketAddress(host, port));

            OutputStream serverOutStream = socket.getOutputStream();
            InputStream serverInStream = socket.getInputStream();
            String clientHost = socket.getLocalAddress().getHostName();

            LpdClientProtocol lpdClientProtocol = new LpdClientProtocol(serverInStream, serverOutStream);
            // Identify this client by the host name of the local address used for the connection
            lpdClientProtocol.setClientHost(clientHost);

            File fileObj = new File(filePath);
            try (FileInputStream fis = new FileInputStream(fileObj);
                 BufferedInputStream bis = new BufferedInputStream(fis)) {

                // The length is read from the file on disk. Any IOException raised here leaves
                // doInBackground and comes back in done as an ExecutionException from get().
                lpdClientProtocol.sendFile(queue, docName, bis, fileObj.length());
            }
        }
    }

    /**
     * Executed on the Event Dispatch Thread when the background operation is complete
     */
    @Override
    protected void done() {
        boolean isSuccess = false;
        try {
            get();
            isSuccess = true;
            logger.info("LPD successfully.");

        } catch (Exception ex) {
            logger.error("LPD request exception.", ex);
        } finally {
            // Show success/error message
            if (isSuccess) {
                JOptionPane.showMessageDialog(frame, "Submitted successfully.", "Submit Success", JOptionPane.INFORMATION_MESSAGE);
            } else {
                SetMsgConfigMsgLabel("Failed to submit");
                JOptionPane.showMessageDialog(frame, "Failed to submit.", "Submit Error", JOptionPane.ERROR_MESSAGE);
            }

            // Re-enable components
            for (Component comp : frame.getComponents()) {
                comp.setEnabled(true);
            }
            try {
                File printFile = new File(filePath);
                File printFileDir = printFile.getParentFile();
                // This deletes the whole parent folder, not just the file, so the spool file must
                // sit in a folder of its own. It runs after success and after failure alike.
                FileUtils.forceDelete(printFileDir);
                logger.info("Deleted Print File :" + printFileDir.toString());
            } catch (IOException e) {
                logger.info("Deleted Print File Failed :" + e.getMessage());
            }

            // The frame is disposed after every request, whatever the outcome.
            frame.dispose();
            logger.info("Close SmartPay Print Client.");
        }
    }
}

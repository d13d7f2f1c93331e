/*
 * Sends one print job over an LPD connection that is already open, following RFC 1179. The caller
 * passes the server's input and output streams, may set the host name, and then calls sendFile.
 * sendFile writes the receive-job command, then a control file, then the data file, in that order.
 * After each step, command and acknowledge wait for a single zero byte from the server; any other
 * byte, or the end of the stream, stops the job with an IOException.
 */
package open.lpd.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Client side of the LPD protocol (RFC 1179): sends one print job to a queue.
 */
public class LpdClientProtocol {
    private final InputStream serverIn;
    private final OutputStream serverOut;
    /**
     * Used both as the H line of the control file and as the end of the job name; it stays
     * localhost unless setClientHost is called first.
     */
    private String clientHost = "localhost";

    public LpdClientProtocol(InputStream serverIn, OutputStream serverOut) {
        this.serverIn = serverIn;
        this.serverOut = serverOut;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    /**
     * Sends "receive a printer job" for the queue, then the control file and
     * exactly length bytes of the stream as the data file.
     *
     * @throws IOException If the server refuses a step or the stream ends early.
     */
    public void sendFile(String queue, String docName, InputStream stream, long length) throws IOException {
        // Three digits from 000 to 999 followed by the host, so 7 with host pc1 gives 007pc1; the
        // cfA and dfA names then share this job number.
        String jobName = String.format("%03d%s", ThreadLocalRandom.current().nextInt(1000), clientHost);
        String dataFileName = "dfA" + jobName;
        byte[] controlFile = ("H" + clientHost + "\n"
                + "P" + System.getProperty("user.name") + "\n"
                + "J" + docName + "\n"
                + "l" + dataFileName + "\n"
                + "U" + dataFileName + "\n"
                + "N" + docName + "\n").getBytes(StandardCharsets.UTF_8);

        command("\002" + queue + "\n", "receive job for queue " + queue);

        command("\002" + controlFile.length + " cfA" + jobName + "\n", "control file header");
        serverOut.write(controlFile);
        // The zero byte after the control file's bytes marks its end, and only then does the
        // server send its acknowledgement.
        serverOut.write(0);
        serverOut.flush();
        acknowledge("control file");

        command("\003" + length + " " + dataFileName + "\n", "data file header");
        byte[] buffer = new byte[8192];
        for (long left = length; left > 0; ) {
            // Never asks for more than is left, so exactly length bytes are sent; for a length of
            // 20000 the reads ask for 8192, then 8192, then 3616, and the int cast never exceeds
            // 8192.
            int read = stream.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new EOFException("Print file ended " + left + " bytes before its length " + length);
            }
            serverOut.write(buffer, 0, read);
            left -= read;
        }
        serverOut.write(0);
        serverOut.flush();
        acknowledge("data file");
    }

    private void command(String line, String step) throws IOException {
        serverOut.write(line.getBytes(StandardCharsets.UTF_8));
        serverOut.flush();
        acknowledge(step);
    }

    private void acknowledge(String step) throws IOException {
        int answer = serverIn.read();
        if (answer != 0) {
            throw new IOException("LPD server refused the " + step + " (answer " + answer + ")");
        }
    }
}

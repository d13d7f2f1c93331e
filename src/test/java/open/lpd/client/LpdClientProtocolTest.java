/*
 * Checks that sendFile stops at the first refusal. The scripted server answers 0 to the queue
 * command and 1 to the control file header, so the second acknowledge throws.
 */
package open.lpd.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;

public class LpdClientProtocolTest {

    @Test
    public void TestRefusedControlFileEndsTheJob() {
        // the server takes the queue, then refuses the control file
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        LpdClientProtocol lpd = new LpdClientProtocol(new ByteArrayInputStream(new byte[] { 0, 1 }), sent);
        byte[] job = "%!PS-Adobe-3.0\n".getBytes(StandardCharsets.US_ASCII);

        IOException refused = Assert.assertThrows(IOException.class,
                () -> lpd.sendFile("lp", "doc.ps", new ByteArrayInputStream(job), job.length));

        Assert.assertTrue(refused.getMessage(), refused.getMessage().contains("control file header"));
        // The job bytes would only go out with the data file, and sendFile never reaches that step
        // once the control step is refused.
        Assert.assertFalse("no data is sent after a refusal", sent.toString(StandardCharsets.US_ASCII).contains("PS-Adobe"));
    }
}

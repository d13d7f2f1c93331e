package open.lpd.printclient;

import junit.framework.Assert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Test;

public class TruncateLongFileNameTest {

    private int MAXLEN;

    public TruncateLongFileNameTest() {
        // Every case uses a limit of 20 characters.
        MAXLEN = 20;
    }

    private static final Logger logger = LogManager.getLogger(TruncateLongFileNameTest.class);

    private Utils utils;


    // Example usage for a long file name with a long extension
    @Test
    public void TestTruncateLongFileName() {
        String input = "longlonglonglonglonglonglonglong.extextextext";
        String tran = null;

        tran = utils.TruncateLongFileName(input, MAXLEN);
        // The 32-character name keeps its first 20 characters, then "...", then the first 10
        // characters of the 12-character extension, with no dot.
        Assert.assertEquals(tran, "longlonglonglonglong...extextexte");
    }

    // Example usage for a file name within the limit
    @Test
    public void TestTruncateFileNameWithinTheLimit() {
        // 23 characters in all but only 19 before ".pdf", so the limit applies to the name part
        // and nothing is cut.
        String input = "0123456789012345678.pdf";
        String tran = null;

        tran = utils.TruncateLongFileName(input, MAXLEN);
        Assert.assertEquals(tran, "0123456789012345678.pdf");
    }

    // Example usage for a short file name
    @Test
    public void TestTruncateShortFileName() {
        String input = "abcde.txt";
        String tran = null;

        tran = utils.TruncateLongFileName(input, MAXLEN);
        Assert.assertEquals(tran, "abcde.txt");
    }

    // Example usage for a simple string (for testing the logic robustness)
    @Test
    public void TestTruncateLongNameWithoutExtension() {
        String input = "1234567890abcdefghijklmnopqrstuvwxyz";
        String tran = null;

        tran = utils.TruncateLongFileName(input, MAXLEN);
        // 36 characters with no extension: the first 20 are kept and "..." is appended.
        Assert.assertEquals(tran, "1234567890abcdefghij...");
    }

    // Example usage for a null value
    @Test
    public void TestTruncateNullFileName() {
        String input = null;
        String tran = null;

        tran = utils.TruncateLongFileName(input, MAXLEN);
        // Null comes back as null rather than throwing.
        Assert.assertEquals(tran, null);
    }

    // Example usage for an empty value
    @Test
    public void TestTruncateEmptyFileName() {
        String input = "";
        String tran = null;

        tran = utils.TruncateLongFileName(input, MAXLEN);
        Assert.assertEquals(tran, "");
    }
}

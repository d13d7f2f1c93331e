/*
 * JUnit 5 tests that parse spool files from the test classpath with parsePrintJob and check the
 * returned attribute map. Two tests pass an expected map to TestJobAttributes, which compares
 * eleven attributes case-insensitively; the others assert single entries with exact case.
 */
package open.lpd.server.impl;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class PrintJobInfoTest {

     @Test
    public void TestPclXlJobAttributes(){
         
        String fileName = "";
        Map<String, String> expJobAttr = null;

        // Values follow the PCL rules in finalizePrintInfo: copies 1 with qty 1 gives collated,
        // and totalPages 16 is colorCount 16 plus bwCount 0.
        fileName = "00062.SPL";
        expJobAttr = new HashMap<String, String>();
        expJobAttr.put("isColor", "true");
        expJobAttr.put("isDuplex", "false");
        // Compared in lower case, so the parser's A4 matches.
        expJobAttr.put("paperSize", "a4");
        expJobAttr.put("totalPages", "16");
        expJobAttr.put("isCollate", "true");
        expJobAttr.put("qty", "1");
        expJobAttr.put("copies", "1");
        expJobAttr.put("bwCount", "0");
        expJobAttr.put("colorCount", "16");
        expJobAttr.put("isFax", "false");
        expJobAttr.put("isPCL", "true");
        TestJobAttributes(fileName, expJobAttr);
    }
    
     @Test
    public void TestPostScriptJobAttributes(){
         
        String fileName = "";
        Map<String, String> expJobAttr = null;

        // For a PostScript job, a collated count moves into qty, so copies 1 and qty 1 fit
        // isCollate true. colorCount equals totalPages, as set for a colour job.
        fileName = "dfA292fbhks-macbook-p";
        expJobAttr = new HashMap<String, String>();
        expJobAttr.put("isColor", "true");
        expJobAttr.put("isDuplex", "false");
        expJobAttr.put("paperSize", "a4");
        expJobAttr.put("totalPages", "1");
        expJobAttr.put("isCollate", "true");
        expJobAttr.put("qty", "1");
        expJobAttr.put("copies", "1");
        expJobAttr.put("bwCount", "0");
        expJobAttr.put("colorCount", "1");
        expJobAttr.put("isFax", "false");
        expJobAttr.put("isPCL", "false");
        TestJobAttributes(fileName, expJobAttr);
    }
    
    @Test
    public void TestPostScriptPageSizeInDecimalPoints() throws Exception {
        // A4 in points is 595.276 x 841.89
        Map<String, String> metaData = new PrintJobInfo().parsePrintJob(new File(GetSpoolFileUrl("decimal-pagesize.ps").toURI()));
        Assertions.assertEquals("A4", metaData.get("paperSize"));
    }

    @Test
    public void TestJobInfoInsidePjlHeader() throws Exception {
        // totalPages 2 equals colorCount plus bwCount, as finalizePrintInfo computes for a job
        // without a PostScript header.
        Map<String, String> metaData = new PrintJobInfo().parsePrintJob(new File(GetSpoolFileUrl("jobinfo-in-header.SPL").toURI()));
        Assertions.assertEquals("2", metaData.get("totalPages"));
        Assertions.assertEquals("1", metaData.get("colorCount"));
        Assertions.assertEquals("1", metaData.get("bwCount"));
        Assertions.assertEquals("nonA4", metaData.get("paperSize"));
    }

    /**
     * Looks under spoolFiles/ first and then at the classpath root; returns null if neither holds
     * the file.
     */
    public URL GetSpoolFileUrl(String fileName)
    {
            // getResource returns a null if unable to find
            URL spoolFileUrl = getClass().getClassLoader().getResource("spoolFiles/" + fileName);
            if (spoolFileUrl == null) {
                spoolFileUrl = getClass().getClassLoader().getResource(fileName);
            }
            
            return spoolFileUrl;
    }
    
    /**
     * Every key read below must be present in expJobAttr. metaData values are never null for
     * PrintInfo fields, because toMap writes "null" as text, so toLowerCase is safe to call on
     * them.
     */
    public void TestJobAttributes(String fileName, Map<String, String> expJobAttr)
    {
        PrintJobInfo  printJobInfo = new PrintJobInfo();
        try {
     
            URL spoolFileUrl = GetSpoolFileUrl(fileName);
            File dataFile = new File(spoolFileUrl.toURI());

            Map<String, String> metaData = printJobInfo.parsePrintJob(dataFile);

            // assertAll runs every comparison and reports all mismatches together instead of
            // stopping at the first.
            Assertions.assertAll("Spool File Job Attributes : ",
            () -> Assertions.assertEquals(expJobAttr.get("isColor").toLowerCase(), metaData.get("isColor").toLowerCase(), "Not Match Color. "),
            () -> Assertions.assertEquals(expJobAttr.get("isDuplex").toLowerCase(), metaData.get("isDuplex").toLowerCase(), "Not Match Duplex. "),
            () -> Assertions.assertEquals(expJobAttr.get("paperSize").toLowerCase(), metaData.get("paperSize").toLowerCase(), "Not Match Paper Size. "),
            () -> Assertions.assertEquals(expJobAttr.get("totalPages").toLowerCase(), metaData.get("totalPages").toLowerCase(), "Not Match Total Pages. "),
            () -> Assertions.assertEquals(expJobAttr.get("isCollate").toLowerCase(), metaData.get("isCollate").toLowerCase(), "Not Match Collate. "),
            () -> Assertions.assertEquals(expJobAttr.get("qty").toLowerCase(), metaData.get("qty").toLowerCase(), "Not Match Qty. "),
            () -> Assertions.assertEquals(expJobAttr.get("copies").toLowerCase(), metaData.get("copies").toLowerCase(), "Not Match Copies. "),
            () -> Assertions.assertEquals(expJobAttr.get("bwCount").toLowerCase(), metaData.get("bwCount").toLowerCase(), "Not Match BW Count. "),
            () -> Assertions.assertEquals(expJobAttr.get("colorCount").toLowerCase(), metaData.get("colorCount").toLowerCase(), "Not Match Color Count. "),
            () -> Assertions.assertEquals(expJobAttr.get("isFax").toLowerCase(), metaData.get("isFax").toLowerCase(), "Not Match isFax. "),
            () -> Assertions.assertEquals(expJobAttr.get("isPCL").toLowerCase(), metaData.get("isPCL").toLowerCase(), "Not Match isPCL. ")


            );
            
     
        } catch (IOException | URISyntaxException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            Assertions.fail(e);
        }
                   
    }

}

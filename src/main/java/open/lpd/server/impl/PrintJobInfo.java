/*
 * Scans a print spool file line by line and pulls out job attributes: owner, document name,
 * copies, quantity, colour, duplex, collation, page counts and paper size. The sources are a PJL
 * header, a job-information comment block and PostScript comment and feature lines. parsePrintJob
 * feeds each line to parseLine, which keeps start/done flags per section and writes what it finds
 * into one PrintInfo held by the instance. finalizePrintInfo then reconciles copies, quantity,
 * collation and page counts, with different rules for jobs with and without a PostScript header.
 * PrintInfo.toMap turns the result into a string map keyed by field name.
 */
package open.lpd.server.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Parse state lives in instance fields that are never reset, so one instance handles one file; a
 * second parsePrintJob call would continue from the first file's flags and counts.
 */
public class PrintJobInfo {
    
    /**
     * Lines are matched with contains, not startsWith, so each tag below is found anywhere in a
     * line.
     */
    private static final String PJL_HEAD_TAG = "%-12345X";
    private static final String PJL_COPIES_TAG = "@PJL SET COPIES=";
    private static final String PJL_QTY_TAG = "@PJL SET QTY=";
    private static final String PJL_COLOR_MODE_COLOR_TAG = "@PJL SET RENDERMODE=COLOR";
    private static final String PJL_COLOR_MODE_BW_TAG = "@PJL SET RENDERMODE=GRAYSCALE"; //@PJL SET RENDERMODE=GRAYSCALE
    private static final String PJL_DUPLEX_TAG = "@PJL SET DUPLEX=ON"; //@PJL SET DUPLEX=ON
    private static final String PJL_SIMPLEX_TAG = "@PJL SET DUPLEX=OFF";
    private static final String PJL_TAIL_TAG_1 = "@PJL ENTER LANGUAGE=PCLXL";
    private static final String PJL_TAIL_TAG_2 = "@PJL ENTER LANGUAGE=POSTSCRIPT";
    private static final String PJL_TAIL_TAG_3 = "@PJL EOJ";
    private static final String PJL_COMMENT_DNAME = "@PJL COMMENT DNAME=";

    /**
     * These markers bound the job-information block; its PHYSICALPAGES, JOBTYPE and PAGEINFO lines
     * are read only between them. The _FF constants further down are accepted in the same places.
     */
    private static final String PJL_JOB_INFO_HEAD_TAG = "@PJL COMMENT FXJOBINFO BEGIN";
    private static final String PJL_JOB_INFO_TAIL_TAG = "@PJL COMMENT FXJOBINFO END";
    private static final String PJL_JOB_INFO_JOB_TYPE = "@PJL COMMENT FXJOBINFO JOBTYPE=";
    private static final String PJL_TOTAL_PAGES_TAG = "@PJL COMMENT FXJOBINFO PHYSICALPAGES=";
    private static final String PJL_PAGE_INFO_HEAD_TAG = "@PJL COMMENT FXJOBINFO PAGEINFO=";
    private static final String PJL_PAGE_INFO_SIZE_TAG = "SIZE[";
    private static final String PJL_PAGE_INFO_A4_TAG = "SIZE[210.0X297.0]";
    private static final String PJL_PAGE_INFO_COLOR_TAG = "MODE[COLOR]";
    private static final String PJL_PAGE_INFO_BW_TAG = "MODE[MONOCHROME]";
    
    private static final String PJL_JOB_OWNER_TAG = "@PJL SET JOBATTR=\"@JOAU=";
    private static final String PJL_FILENAME_TAG = "@PJL SET JOBATTR=\"@ACNA=";
    
    /**
     * PostScript tags are acted on only from the line holding PS_HEAD_TAG onward.
     */
    private static final String PS_HEAD_TAG = "%!PS-Adobe-3.0";
    private static final String PS_COPIES_TAG = "%%BeginNonPPDFeature: NumCopies ";
    private static final String PS_COPIES_TAG_2 = "%RBINumCopies: ";
    private static final String PS_COLLATE_TAG_1 = "%%BeginFeature: *Collate True";
    private static final String PS_COLLATE_TAG_2 = "%%BeginFeature: *EFSort Collate";
    private static final String PS_UNCOLLATE_TAG_1 = "%%BeginFeature: *Collate False";
    private static final String PS_UNCOLLATE_TAG_2 = "%%BeginFeature: *EFSort False";
    private static final String PS_COLOR_MODE_COLOR_TAG_1 = "%%BeginFeature: *FXColorMode Color";
    private static final String PS_COLOR_MODE_COLOR_TAG_2 = "%%BeginFeature: *EFColorMode CMYK";
    private static final String PS_COLOR_MODE_COLOR_TAG_3 = "%%BeginFeature: *ColorMode Color";
    private static final String PS_COLOR_MODE_BW_TAG_1 = "%%BeginFeature: *FXColorMode Black";
    private static final String PS_COLOR_MODE_BW_TAG_2 = "%%BeginFeature: *EFColorMode Grayscale";
    private static final String PS_COLOR_MODE_BW_TAG_3 = "%%BeginFeature: *ColorMode Gray";
    private static final String PS_TOTAL_PAGES_TAG = "%%Pages: ";
    private static final String PS_DUPLEX_TAG_1 = "%%BeginFeature: *Duplex Duplex";
    private static final String PS_DUPLEX_TAG_2 = "%%BeginFeature: *EFDuplex TopTop";
    private static final String PS_DUPLEX_TAG_3 = "%%BeginFeature: *EFDuplex TopBottom";
    private static final String PS_SIMPLEX_TAG_1 = "%%BeginFeature: *Duplex None";
    private static final String PS_SIMPLEX_TAG_2 = "%%BeginFeature: *EFDuplex False";
    private static final String PS_SIZE_HEAD_TAG = "%%BeginFeature: *PageSize "; // %%BeginFeature: *PageSize A4
    private static final String PS_SIZE_TAIL_TAG_A4 = "A4";
    private static final String PS_PAPER_SIZE_X_TAG = "/PageSize [";
    private static final String PS_FILENAME_TAG = "%%Title: ";
    
    private static final String PJL_JOB_INFO_HEAD_TAG_FF = "@PJL COMMENT PRINTJOBINFO BEGIN";
    private static final String PJL_JOB_INFO_TAIL_TAG_FF = "@PJL COMMENT PRINTJOBINFO END";
    private static final String PJL_JOB_INFO_JOB_TYPE_FF = "@PJL COMMENT PRINTJOBINFO JOBTYPE=";
    private static final String PJL_TOTAL_PAGES_TAG_FF = "@PJL COMMENT PRINTJOBINFO PHYSICALPAGES=";
    private static final String PJL_PAGE_INFO_HEAD_TAG_FF = "@PJL COMMENT PRINTJOBINFO PAGEINFO=";
    
    /**
     * A start flag turns on at a section's opening marker and its done flag at the end; the PJL
     * and PostScript blocks in parseLine run only while started and not done.
     */
    private boolean pjlDone = false;
    private boolean jobInfoDone = false;
    private boolean psDone = false;
    
    private boolean pjlStart = false;
    private boolean jobInfoStart = false;
    private boolean psStart = false;
    
    /**
     * One result object, filled by parseLine and then adjusted by finalizePrintInfo.
     */
    private PrintInfo printInfo = new PrintInfo();

    /**
     * The section flags are updated before the settings blocks run. As a result, the line that
     * opens a section is also scanned for its settings, while the line that closes PJL or the
     * job-information block is not. A non-integer after a copies, quantity or PHYSICALPAGES tag
     * throws NumberFormatException out through parsePrintJob.
     */
    private void parseLine(String lineStr)throws IOException {
        
        if(pjlDone && jobInfoDone && psDone){  // all info finish fetch
            return;
        }
        
        if(lineStr.contains(PJL_JOB_OWNER_TAG)) {
            // The tag and every double quote are removed before trimming; a later matching line
            // overwrites the owner.
            printInfo.jobOwner = lineStr.replace(PJL_JOB_OWNER_TAG, "").replace("\"", "").trim();
        }
        
        // Only one name source is used per line, in this order of preference; across lines the
        // last match wins.
        if(lineStr.contains(PJL_FILENAME_TAG)) {
            printInfo.documentName = lineStr.replace(PJL_FILENAME_TAG, "").replace("\"", "").trim();
        }else if(lineStr.contains(PJL_COMMENT_DNAME)) {
            printInfo.documentName = lineStr.replace(PJL_COMMENT_DNAME, "").replace("\"", "").trim();
        }else if(lineStr.contains(PS_FILENAME_TAG)) {
            printInfo.documentName = lineStr.replace(PS_FILENAME_TAG, "").replace("\"", "").trim();
        }
        
        // A PostScript header ends an open PJL section, so PJL settings after it are ignored;
        // PostScript parsing starts on this same line.
        if(lineStr.contains(PS_HEAD_TAG)) { // is PS, break out from PJL
            if(pjlStart){
                pjlDone = true;
            }
            psStart = true;
        }else if(lineStr.contains(PJL_HEAD_TAG)) {
            // A PJL header seen after the section has ended does not reopen it.
            if(!pjlDone)
            {
                pjlStart = true;
            }
        }
        else if (pjlStart && !pjlDone) {
            
            if (lineStr.contains(PJL_TAIL_TAG_1) || lineStr.contains(PJL_TAIL_TAG_2) ||   // end of PJL
                lineStr.contains(PJL_TAIL_TAG_3)) { 
                pjlDone = true;
            }
        }
        // the job info block may stand before the PJL header or inside it
        if (!jobInfoStart
                && (lineStr.contains(PJL_JOB_INFO_HEAD_TAG) || lineStr.contains(PJL_JOB_INFO_HEAD_TAG_FF))) {
            jobInfoStart = true;
        } else if (!jobInfoDone
                && (lineStr.contains(PJL_JOB_INFO_TAIL_TAG) || lineStr.contains(PJL_JOB_INFO_TAIL_TAG_FF))) {
            // If a closing marker comes before any opening one, jobInfoDone is already true when
            // the opening marker sets jobInfoStart, so the block below is never read.
            jobInfoDone = true;
        }
        
        // PJL 
        if (pjlStart && !pjlDone) {
            // Copies and quantity overwrite on each matching line, while colour and duplex keep
            // the first value seen; getValue expects the tag at the start of the line.
            if(lineStr.contains(PJL_COPIES_TAG)) {
                printInfo.copies = Integer.parseInt(getValue(lineStr,PJL_COPIES_TAG));
            }else if(lineStr.contains(PJL_QTY_TAG)) {
                printInfo.qty = Integer.parseInt(getValue(lineStr,PJL_QTY_TAG));
            }else if(lineStr.contains(PJL_COLOR_MODE_COLOR_TAG) && printInfo.isColor == null) {
                printInfo.isColor = true;
            }else if(lineStr.contains(PJL_COLOR_MODE_BW_TAG) && printInfo.isColor == null) {
                printInfo.isColor = false;
            }else if(lineStr.contains(PJL_DUPLEX_TAG) && printInfo.isDuplex == null) {
                printInfo.isDuplex = true;
            }else if(lineStr.contains(PJL_SIMPLEX_TAG) && printInfo.isDuplex == null) {
                printInfo.isDuplex = false;
            }
        }
        
        // PS 
        if (psStart && !psDone) {
            // Copy-count lines reach the parsing branches at the end only while copies is still 0,
            // so a count from PJL or an earlier PostScript line wins. Once copies is set, such a
            // line falls into this chain like any other line.
            if(!(lineStr.contains(PS_COPIES_TAG) || lineStr.contains(PS_COPIES_TAG_2)) || printInfo.copies != 0) {
                // Collation keeps the first value seen.
                if(lineStr.contains(PS_COLLATE_TAG_1) && printInfo.isCollate == null) {
                    printInfo.isCollate = true;
                }else if(lineStr.contains(PS_COLLATE_TAG_2) && printInfo.isCollate == null) {
                    printInfo.isCollate = true;
                }else if(lineStr.contains(PS_UNCOLLATE_TAG_1) && printInfo.isCollate == null) {
                    printInfo.isCollate = false;
                }else if(lineStr.contains(PS_UNCOLLATE_TAG_2) && printInfo.isCollate == null) {
                    printInfo.isCollate = false;
                }else if(lineStr.contains(PS_COLOR_MODE_COLOR_TAG_1)) {
                    printInfo.isColor = true;
                }else if(lineStr.contains(PS_COLOR_MODE_COLOR_TAG_2)) {
                    printInfo.isColor = true;
                }else if(lineStr.contains(PS_COLOR_MODE_COLOR_TAG_3)) {
                    printInfo.isColor = true;
                }else if(lineStr.contains(PS_COLOR_MODE_BW_TAG_1)) {
                    printInfo.isColor = false;
                }else if(lineStr.contains(PS_COLOR_MODE_BW_TAG_2)) {
                    printInfo.isColor = false;
                }else if(lineStr.contains(PS_COLOR_MODE_BW_TAG_3)) {
                    printInfo.isColor = false;
                }else if(lineStr.contains(PS_TOTAL_PAGES_TAG)) {
                    String totalPagesStr = getValue(lineStr,PS_TOTAL_PAGES_TAG);
                    if(isNumeric(totalPagesStr)) {
                        printInfo.totalPages = Integer.parseInt(totalPagesStr);
                        if(printInfo.isColor!=null && printInfo.isColor){
                             printInfo.colorCount = printInfo.totalPages;
                             printInfo.bwCount = 0;
                        }else{
                            printInfo.bwCount = printInfo.totalPages;
                            printInfo.colorCount = 0;
                        }
                    }
                }else if(lineStr.contains(PS_DUPLEX_TAG_1) && printInfo.isDuplex == null) {
                    printInfo.isDuplex = true;
                }else if(lineStr.contains(PS_DUPLEX_TAG_2) && printInfo.isDuplex == null) {
                    printInfo.isDuplex = true;
                }else if(lineStr.contains(PS_DUPLEX_TAG_3) && printInfo.isDuplex == null) {
                    printInfo.isDuplex = true;
                }else if(lineStr.contains(PS_SIMPLEX_TAG_1) && printInfo.isDuplex == null) {
                    printInfo.isDuplex = false;
                }else if(lineStr.contains(PS_SIMPLEX_TAG_2) && printInfo.isDuplex == null) {
                    printInfo.isDuplex = false;
                }else if(lineStr.contains(PS_SIZE_HEAD_TAG)) {
                     if(lineStr.contains(PS_SIZE_TAIL_TAG_A4)) {
                         if(printInfo.paperSize == null)
                         {
                            printInfo.paperSize = PS_SIZE_TAIL_TAG_A4;
                         }
                     }else{             
                       if(printInfo.paperSize == null)
                       {
                         printInfo.paperSize = "nonA4";
                       }
                     }
                }else if(lineStr.contains(PS_PAPER_SIZE_X_TAG)) {
                    int x;
                    int y;
                    int indx = lineStr.indexOf(PS_PAPER_SIZE_X_TAG) + PS_PAPER_SIZE_X_TAG.length();
                    // indx-1 keeps the opening bracket, which substring(1, ...) below then drops.
                    String substring = lineStr.substring(indx-1); //[211.639 279.365]
                    if(substring.contains("]")){
                        indx = substring.indexOf("]");
                        String content = substring.substring(1,indx); //211.639 279.365
                        // The split is on a single space, so two spaces between the numbers give
                        // three parts and fall to nonA4.
                        String[] splitContext = content.split(" ");
                        if(splitContext.length == 2)
                        {
                           try
                           {
                                x = (int) Math.round(Double.parseDouble(splitContext[0]));
                                y = (int) Math.round(Double.parseDouble(splitContext[1]));
                                if(x*y > 500990)// A4 in points: 595 * 842
                                {
                                     printInfo.paperSize = "nonA4";
                                }
                                else
                                {
                                  printInfo.paperSize = PS_SIZE_TAIL_TAG_A4;
                                }
                              
                           }
                           catch (NumberFormatException ex)
                           {
                                printInfo.paperSize = "nonA4";
                           } 
                        }
                        else
                        {
                             printInfo.paperSize = "nonA4";
                        }
     
                    }
                    else
                    {
                          printInfo.paperSize = "nonA4";
                    }

                }
            }else if(lineStr.contains(PS_COPIES_TAG)) {
                printInfo.copies = Integer.parseInt(getValue(lineStr,PS_COPIES_TAG));
            }else {
                printInfo.copies = Integer.parseInt(getValue(lineStr,PS_COPIES_TAG_2));
            }
        }
        
        // Job-information lines are read only between the opening and closing markers.
        if (jobInfoStart && !jobInfoDone)
        {
            // For jobs without a PostScript header, finalizePrintInfo later replaces this value
            // with colorCount plus bwCount.
            if (lineStr.contains(PJL_TOTAL_PAGES_TAG)) {
                printInfo.totalPages = Integer.parseInt(getValue(lineStr, PJL_TOTAL_PAGES_TAG));
            } else if (lineStr.contains(PJL_TOTAL_PAGES_TAG_FF)) {
                printInfo.totalPages = Integer.parseInt(getValue(lineStr, PJL_TOTAL_PAGES_TAG_FF));
            } else if (lineStr.contains(PJL_JOB_INFO_JOB_TYPE)) {
                String fax = getValue(lineStr,PJL_JOB_INFO_JOB_TYPE);
                // A job type containing fax in any letter case marks the job, and nothing sets
                // isFax back to false.
                if (fax.toLowerCase().contains("fax")) {
                    printInfo.isFax = true;
                }
            } else if (lineStr.contains(PJL_JOB_INFO_JOB_TYPE_FF)) {
                String fax = getValue(lineStr,PJL_JOB_INFO_JOB_TYPE_FF);
                if (fax.toLowerCase().contains("fax")) {
                    printInfo.isFax = true;
                }
            } else if (lineStr.contains(PJL_PAGE_INFO_HEAD_TAG) || lineStr.contains(PJL_PAGE_INFO_HEAD_TAG_FF)) {
                // Each PAGEINFO line counts one page: COLOR is checked first, and a line with
                // neither mode is not counted.
                if (lineStr.contains(PJL_PAGE_INFO_COLOR_TAG)) {
                    printInfo.colorCount++;
                } else if (lineStr.contains(PJL_PAGE_INFO_BW_TAG)) {
                    printInfo.bwCount++;
                }
                
                // For SIZE[279.4X431.8] the text splits on X into 279.4 and 431.8, whose product
                // 120644.92 exceeds 62370, giving nonA4. A later A4 page never sets nonA4 back to
                // A4. SIZE[210.0X297.0] gives exactly 62370, which sets A4 only when no size is
                // recorded yet.
                if(lineStr.contains(PJL_PAGE_INFO_SIZE_TAG)) {
                    
                    try {
                        //SIZE[279.4X431.8]
                        String tempSizeLine = lineStr.substring(lineStr.indexOf(PJL_PAGE_INFO_SIZE_TAG) + PJL_PAGE_INFO_SIZE_TAG.length());
                        // A missing ] makes indexOf return -1, so substring throws and the catch
                        // below handles it like any other format error.
                        tempSizeLine = tempSizeLine.substring(0,tempSizeLine.indexOf("]"));
                        String[] area = tempSizeLine.split("X");
                        if(area.length != 2) {
                            throw new Exception("unexpected format");
                        }
                        
                        if(!area[0].isEmpty() && !Character.isDigit(area[0].charAt(0))) {
                            // [76.0 >> 76.0, [ 76.0 >> 76.0
                            area[0] = area[0].substring(1);
                        }

                        double totalArea = Double.parseDouble(area[0]) * Double.parseDouble(area[1]);
                        if(totalArea > 62370)// A4 in mm: 210 * 297
                        {
                                printInfo.paperSize = "nonA4";
                        }
                        else
                        {
                            if(printInfo.paperSize == null || printInfo.paperSize.isEmpty())
                            {
                                printInfo.paperSize = "A4";
                            }
                        }
                    } catch(Exception ex) {
                        // After a format error, only the exact A4 marker counts as A4; anything
                        // else becomes nonA4.
                        if(lineStr.contains(PJL_PAGE_INFO_A4_TAG)) {
                            if(printInfo.paperSize == null || printInfo.paperSize.isEmpty())
                            {
                              printInfo.paperSize = PS_SIZE_TAIL_TAG_A4;
                            }
                        } else {
                            printInfo.paperSize = "nonA4";
                        }
                    }
                }
            }
        }
        
        // Nothing sets isPCL back to true, so one PostScript header marks the whole job as
        // non-PCL.
        if(psStart)
        {
            printInfo.isPCL = false; // means as soon as PS is detected is return false;
        }

    }
    
    /**
     * Runs once, after every line is read. For PCL jobs, collation is derived from copies and
     * quantity, and totalPages is rebuilt from the page counts. For PostScript jobs, a collated
     * count moves from copies to qty: NumCopies 3 with Collate True ends as qty 3, copies 1, while
     * uncollated ends as copies 3, qty 1.
     */
    private void finalizePrintInfo()
    {
        // A null isPCL is treated as PCL.
        if(printInfo.isPCL == null)
        {
            printInfo.isPCL = true;
        }
        if(printInfo.isPCL)
        {
                // copies 1 means collated, whether qty is 1 or more; copies above 1 with qty 1
                // means uncollated. Other combinations, such as both still 0, keep isCollate as
                // parsed.
                if (printInfo.copies == 1 && printInfo.qty == 1) {
                    printInfo.isCollate = true;
                } else if (printInfo.copies == 1 && printInfo.qty > 1) {
                    printInfo.isCollate = true;
                } else if (printInfo.copies > 1 && printInfo.qty == 1) {
                    printInfo.isCollate = false;
                }

                // This overrides any PHYSICALPAGES value: one COLOR and one MONOCHROME PAGEINFO
                // line give 1 + 1 = 2.
                printInfo.totalPages = printInfo.colorCount + printInfo.bwCount;
            
        }else{
            // A missing PostScript copy count means one copy.
            if(printInfo.copies == 0){
                printInfo.copies=1;
            }
            
            if(Boolean.TRUE.equals(printInfo.isCollate)) {
                printInfo.qty = printInfo.copies;
                printInfo.copies=1;
            }else if(Boolean.FALSE.equals(printInfo.isCollate)) {
                printInfo.qty = 1;
            }
            
            // Only the bucket for the final colour is set to totalPages; the other bucket keeps
            // what the %%Pages line left. With no colour known, both buckets stay as parsed.
            if(Boolean.TRUE.equals(printInfo.isColor)) {
                printInfo.colorCount = printInfo.totalPages;
            }else if(Boolean.FALSE.equals(printInfo.isColor)) {
                printInfo.bwCount = printInfo.totalPages;
            }
            
        }
    }
    
    private String getValue(String lineStr, String tag) {
        return lineStr.substring(tag.length()).trim();
    }
    
    /**
     * Guards the %%Pages value, which may not be an integer; anything Integer.parseInt rejects
     * returns false.
     */
    private static boolean isNumeric(String str) {
      try {  
        Integer.parseInt(str);  
      } catch(NumberFormatException e) {  
        return false;  
      }  
      return true;  
    }
    
    /**
     * A null file returns an empty map. Lines are decoded as UTF-8, so binary page data becomes
     * text that matches no tag. An IOException while reading propagates and skips
     * finalizePrintInfo.
     */
    public Map<String,String> parsePrintJob(File dataFile) throws IOException {

        if(dataFile == null) {
            return new HashMap<>();
        }
        
        try (BufferedReader  reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))) {
            String line;

            while ((line = reader.readLine()) != null ) {
                parseLine(line);
            }
        }
        finalizePrintInfo();
        return printInfo.toMap();
    }
    
    /**
     * The null Booleans mean the file never stated that setting, and toMap exports only the public
     * fields.
     */
    public class PrintInfo {
        public boolean isFax = false;
        public String jobOwner;
        public String documentName;
        /**
         * Counters start at 0, which finalizePrintInfo treats as not set.
         */
        public Integer copies = 0;
        public Integer qty = 0;
        public Boolean isColor = null;
        public Boolean isDuplex = null;
        public Boolean isCollate = null;
        public Integer totalPages = 0;
        public String paperSize;
        public Integer colorCount = 0;
        public Integer bwCount = 0;
        public Boolean isPCL = true; // default to PCL

        /**
         * Each public field becomes an entry keyed by its name, holding its String.valueOf text.
         * An unset String or Boolean therefore maps to the text "null" rather than being absent.
         */
        public Map<String, String> toMap() {
            Map<String, String> fieldMap = new HashMap<>();
            Field[] fields = getClass().getFields();

            for (Field field : fields) {
                try {
                    String key = field.getName();
                    Object keyObject = field.get(this);
                    String value = String.valueOf(keyObject);
                    fieldMap.put(key, value);
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }

            return fieldMap;
        }
    }
}

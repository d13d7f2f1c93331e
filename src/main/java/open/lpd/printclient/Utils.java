/*
 * Static helpers for a print client that edit PJL print job files, locate configuration folders
 * and files, clean up file names, convert JSON with Jackson and build a version label. The PJL
 * path copies the input to a sibling file ending in "-1". It then splices PJL COMMENT rows into
 * that copy through InsertJobAttrAfter, which finds each marker with the byte scan SearchBytes and
 * rewrites the whole file for each row. The configuration helpers share the mutable static
 * APPName, which getConfigDirectory turns into a per-OS folder.
 */
package open.lpd.printclient;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {

	public long spoolFileSearchEndIndex = Long.MAX_VALUE;  

	public long getSpoolFileSearchEndIndex() {
		return spoolFileSearchEndIndex;
	}

	public void setSpoolFileSearchEndIndex(Long spoolFileSearchEndIndex) {
		// The argument is a Long that is unboxed here, so passing null throws
		// NullPointerException.
		this.spoolFileSearchEndIndex = spoolFileSearchEndIndex;
	}

	private static final Logger logger = LogManager.getLogger(Utils.class);

	/**
	 * Writes a new file at the input's path plus "-1" holding the input with two PJL COMMENT lines
	 * spliced in after its ninth byte, and returns that path; the input is not changed. The input
	 * must hold at least 9 bytes, otherwise the first arraycopy throws IndexOutOfBoundsException.
	 * Example: a 100-byte file and a 40-byte line give 140 bytes: original bytes 0-8, then the
	 * line, then original bytes 9-99.
	 */
	public static String insertFileContent(File dataFile, String userId, String password) throws IOException {
		userId = pjlValue(userId);
		password = pjlValue(password);
		// Define the line to insert
		String line = System.lineSeparator() + "@PJL COMMENT USERID=" + userId + System.lineSeparator()
				+ "@PJL COMMENT PWD=" + password + System.lineSeparator();
		// Uses the platform default charset and line separator, unlike the UTF-8 text and "\n"
		// used by InsertJobAttrAfter, and leaves the values unquoted.
		byte[] lineBytes = line.getBytes();

		// Read the file content
		byte[] fileBytes = Files.readAllBytes(dataFile.toPath());

		// Create a new byte array for the output
		byte[] outputBytes = new byte[fileBytes.length + lineBytes.length];

		// Copy the first 9 bytes from the original file into the output
		System.arraycopy(fileBytes, 0, outputBytes, 0, 9);

		// Insert the line bytes after the first 9 bytes
		System.arraycopy(lineBytes, 0, outputBytes, 9, lineBytes.length);

		// Copy the remaining part of the original file into the output
		System.arraycopy(fileBytes, 9, outputBytes, 9 + lineBytes.length, fileBytes.length - 9);

		String newPath = dataFile.toPath() + "-1";
		// Write the output bytes to a new file
		Files.write(Paths.get(newPath), outputBytes);

		return newPath;
	}
	
	// search job attribute and add userid ,password info afterwards
	public static String InsertUserPWToSpoolFile(File dataFile, String userId, String password) throws IOException {
		userId = pjlValue(userId);
		password = pjlValue(password);
		// All four insertions work on this copy, and REPLACE_EXISTING lets a "-1" file left from
		// an earlier run be overwritten.
		String newPath = dataFile.toPath() + "-1";

		File newFile = new File(newPath);
		Files.copy(dataFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// insert content
		String targetJobMode = "@PJL JOB MODE=PRINTER";
		String insertRow = String.format("@PJL COMMENT USERID=\"%s\"\n", userId);
		// Each call re-reads and rewrites the whole copy, so later marker searches see the rows
		// already inserted; a marker that is not found makes that step do nothing.
		InsertJobAttrAfter(newFile, targetJobMode, insertRow, true);

		// insert content
		String pwdTarget = "@PJL COMMENT FXJOBINFO END";
		String pwdRow = String.format("@PJL COMMENT PWD=%s\n", password); // Define the line to insert
		// With insertAfter false the same password row goes directly before each of the three
		// markers, so it can appear up to three times.
		InsertJobAttrAfter(newFile, pwdTarget, pwdRow, false);

		// insert content
		pwdTarget = "@PJL COMMENT PRINTJOBINFO END";
		InsertJobAttrAfter(newFile, pwdTarget, pwdRow, false);

		// insert content
		pwdTarget = "@PJL ENTER LANGUAGE=PCLXL";
		InsertJobAttrAfter(newFile, pwdTarget, pwdRow, false);

		return newPath;

	}

	// PJL commands are line based, so values placed in a command line must not
	// contain line breaks or other control characters.
	private static String pjlValue(String value) {
		// \p{Cntrl} matches ASCII U+0000-U+001F and U+007F, so "ab\r\nc" becomes "abc"; null
		// passes through and prints as "null" in the formatted rows.
		return value == null ? null : value.replaceAll("\\p{Cntrl}", "");
	}

	/**
	 * Inserts insertRow either directly before the first occurrence of targetJobMode or at the
	 * start of the line after it, and rewrites the file in place. Only candidate indexes up to
	 * 4096 are checked for the marker, and the file is left unchanged if it is not found.
	 * insertAfter is unboxed, so null throws NullPointerException.
	 */
	public static void InsertJobAttrAfter(File newFile, String targetJobMode, String insertRow, Boolean insertAfter)
			throws IOException {

		byte[] fileBytes = Files.readAllBytes(newFile.toPath());

		// find index of target job attribute
		byte[] targetJobModeBytes = targetJobMode.getBytes(StandardCharsets.UTF_8);
		byte[] insertRowBytes = insertRow.getBytes(StandardCharsets.UTF_8);
		// Search the byte sequence in the front part of the file bytes

		long CheckFileByteLen = 4096;

		// The result is one less than the marker's first byte; -1 means not found.
		long targetJobModeIndex = SearchBytes(fileBytes, targetJobModeBytes, -1, CheckFileByteLen);

		if (targetJobModeIndex < 0) {
			System.out.print("search job attribute not found , exit function ");
			return;
		}

		long targetJobModelineEndIndex = 0;
		// Adding 1 to the SearchBytes result gives the marker's first byte, so with insertAfter
		// false the row goes in just before the marker.
		if (insertAfter == false) {
			// insert before the target line
			targetJobModelineEndIndex = targetJobModeIndex + 1;

		} else {
			// we will skip current line to preserve original content
			// search next return
			targetJobModelineEndIndex = SearchBytes(fileBytes, "\n".getBytes(), targetJobModeIndex);
			// The newline search also reports one before the match, so adding 2 steps past the
			// newline: a newline at byte 31 is reported as 30, and the row goes in at 32, the
			// start of the next line.
			targetJobModelineEndIndex += ("\n".length() + 1);
		}
		// insert row
		byte[] outputBytes = new byte[fileBytes.length + insertRowBytes.length];
		// Copy the bytes before the insert position into the output
		System.arraycopy(fileBytes, 0, outputBytes, 0, (int) targetJobModelineEndIndex);

		// Insert the row bytes at the insert position
		System.arraycopy(insertRowBytes, 0, outputBytes, (int) targetJobModelineEndIndex, insertRowBytes.length);

		// Copy the remaining part of the original file into the output
		System.arraycopy(fileBytes, (int) targetJobModelineEndIndex, outputBytes,
				(int) (targetJobModelineEndIndex + insertRowBytes.length),
				(int) (fileBytes.length - targetJobModelineEndIndex));

		Files.write(newFile.toPath(), outputBytes);

	}

	// The stream skips one byte before each read, so the returned index is one
	// before the actual start of the match.
	private static long SearchBytes(byte[] haystack, byte[] needle, long startindex, long endindex) {
		// Scans candidates from max(0, startindex) up to min(haystack.length - needle.length,
		// endindex). After the first skip, each pass skips one more byte, marks, reads
		// needle.length bytes and resets, so pass i compares bytes i+1 to i+needle.length with the
		// needle. Example: needle "AB" at bytes 5-6 matches when i is 4, and 4 is returned.
		long i = Math.max(0, startindex);
		long endi = Math.min(haystack.length - needle.length, endindex);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(haystack);
		byteIn.skip(i);
		for (; i <= endi; ++i) {
			// read first
			byte gotByte[] = new byte[needle.length];
			try {
				// ByteArrayInputStream ignores the read limit given to mark, so passing the skip
				// count does not matter; reset returns here after the read.
				long readIdx = byteIn.skip(1);
				byteIn.mark((int) readIdx);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				byteIn.read(gotByte, 0, needle.length);
				byteIn.reset();
			} catch (Exception e) {
			}

			// The buffer is new and zero-filled on each pass, so a short read near the end
			// compares zeros in its tail.
			if (Arrays.equals(gotByte, needle)) {
				System.out.print("found index: " + i + "\n");
				return i;
			}

		}
		System.out.print("not found\n");
		return -1;

	}

	private static long SearchBytes(byte[] haystack, byte[] needle, long startindex) {
		return SearchBytes(haystack, needle, startindex, Long.MAX_VALUE);
	}

	private static long SearchBytes(byte[] haystack, byte[] needle) {
		return SearchBytes(haystack, needle, -1);
	}

	/**
	 * Builds the per-OS folder for appName but does not create it, choosing the platform by a
	 * substring of os.name. On Windows PROGRAMDATA must be set, because Paths.get throws
	 * NullPointerException on a null first element. On other systems that are not mac,
	 * XDG_CONFIG_HOME is used when set, otherwise ~/.config.
	 */
	public static Path getConfigDirectory(String appName) {
		String os = System.getProperty("os.name").toLowerCase();
		String userHome = System.getProperty("user.home");
		Path configDir;

		if (os.contains("win")) {
			// For Windows: C:\ProgramData\APP
			String appData = System.getenv("PROGRAMDATA");
			configDir = Paths.get(appData, appName);
		} else if (os.contains("mac")) {
			// For macOS: /Library/Application Support/APP
			configDir = Paths.get("/", "Library", "Application Support", appName);
		} else {
			// For Linux: /home/username/.config/APP or $XDG_CONFIG_HOME/APP
			String xdgConfigHome = System.getenv("XDG_CONFIG_HOME");
			if (xdgConfigHome != null) {
				configDir = Paths.get(xdgConfigHome, appName);
			} else {
				configDir = Paths.get(userHome, ".config", appName);
			}
		}

		return configDir;
	}

	/**
	 * Walks every directory under a base folder, depth first, and returns the first path whose
	 * text ends with fileName, so "configuration.json" also matches "myconfiguration.json". The
	 * base is the parent of jpackage.app-path when that parent exists (the grandparent except on
	 * Windows). Otherwise it is the working directory on Windows, or the folder of the
	 * SmartPayPrintClient code source on mac and Linux. Logging goes to the logger passed in.
	 */
	public static File TestGetFileContent(Logger logger, String fileName, boolean isWindows, boolean isMac,
			boolean isLinux)
			throws StreamReadException, DatabindException, IOException {

		File currentDirectory = null;
		Path appPath = null;
		String jpackage_apppath =  System.getProperty("jpackage.app-path");
		 try {
			 // Path.of throws NullPointerException when the property is unset; the catch leaves
			 // appPath null so the fallback branch runs.
			 appPath = Path.of(jpackage_apppath);
		} catch (Exception e) {
		}
		 
		if (appPath != null && Files.exists(appPath.getParent())) {
			logger.info("Exists jackage.app-path folder :"+appPath.getParent().getFileName());
			if(isWindows) {
				currentDirectory = appPath.getParent().toFile();
			}else {
				currentDirectory = appPath.getParent().getParent().toFile();
			}
		}else {
			
			if(isWindows) {
				logger.info("Process Winodws Path");
					currentDirectory = new File(new File("").getAbsolutePath());	
			}
			
				// The flags are checked independently, so when several are true the last branch
				// wins; when none is true currentDirectory stays null and the log call below
				// throws NullPointerException.
				if(isMac) {
					logger.info("Process Mac Path");	
					
					URL jarUrl = SmartPayPrintClient.class.getProtectionDomain().getCodeSource().getLocation();
					Path jarPath = Paths.get(jarUrl.getPath());
					currentDirectory = jarPath.getParent().toFile();
			}
				if(isLinux) {
			
				URL jarUrl = SmartPayPrintClient.class.getProtectionDomain().getCodeSource().getLocation();
				Path jarPath = Paths.get(jarUrl.getPath());
				currentDirectory = jarPath.getParent().toFile();
				
			}
		}
		
		// This block only logs where resources resolve; it does not change the result, and its
		// exceptions are logged and swallowed.
		try {
			URL resPath = SmartPayPrintClient.class.getResource("");
			URI uri = resPath.toURI();
			Path path = Paths.get(uri);
			logger.info("resource 1: "+path.toString());
			URL resourceUrl = SmartPayPrintClient.class.getClassLoader().getResource("configuration.json");
	        if (resourceUrl == null) {
	        	logger.info("Resource not found: configuration.json");
	        }
	        try {
	        	File file = Paths.get(resourceUrl.toURI()).toFile();
	            String absolutePath = file.getAbsolutePath();
	            logger.info("Absolute Path: " + absolutePath);
	        } catch (Exception e) {
	        	logger.info("Error converting resource URL to File object. This can happen if the resource is inside a JAR file.");
	            e.printStackTrace();
	        }
        }catch (Exception exp){
        	logger.info(exp);
        }
		logger.info("Test Cur Path :" + currentDirectory.getAbsolutePath());
		Optional<Path> configJson;
		try (Stream<Path> walk = java.nio.file.Files.walk(currentDirectory.toPath().toAbsolutePath())) {
			configJson = walk.filter(path -> path.toString().endsWith(fileName)).findFirst();
		}
		// Throws FileNotFoundException when no walked path matches; the file is read as UTF-8 only
		// to log its content.
		Path configJson2 = configJson.orElseThrow(() -> new FileNotFoundException(fileName + " not found"));
		String content = Files.readString(configJson2);
		logger.info("configJson2 full Path : " + configJson2.toAbsolutePath());
		logger.info("config file content :\n" + content);
		return configJson2.toFile();
	}

	public static String cleanFileName(String badFileName) {
		// Replaces the characters Windows forbids in names, and control characters 0x00-0x1F, with
		// underscores: "a:b?.txt" becomes "a_b_.txt".
		String cleanName = badFileName.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1F]", "_");
		String[] reservedNames = { "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7",
				"COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9" };
		// A reserved device name, alone or before a dot and in any case, is wrapped in underscores
		// and returned without the trailing trim: "con.txt" becomes "_con.txt_".
		for (String reserved : reservedNames) {
			if (cleanName.equalsIgnoreCase(reserved) || cleanName.toLowerCase().startsWith(reserved.toLowerCase() + ".")) {
				return "_" + cleanName + "_";
			}
		}
		// remove trailing spaces and dots
		cleanName = cleanName.replaceAll("[ .]+$", "");
		// Example: "report. . " becomes "report", and a name made only of dots and spaces becomes
		// empty.
		return cleanName;
	}

	/**
	 * Cuts the base name to MaxLength characters and the text after the last dot to 10; if either
	 * part was cut, "..." takes the place of the dot. With MaxLength 5, "abcdefgh.pdf" gives
	 * "abcde...pdf", "abc.pdf" is unchanged and "abcdefgh" gives "abcde...". The result can be
	 * longer than MaxLength.
	 */
	public static String TruncateLongFileName(String originalName, int MaxLength) {
		int MaxExtLength = 10;
		boolean IsPartTruncated = false;

		if (originalName == null || originalName.isEmpty()) {
			return originalName;
		}

		int lastDotIndex = originalName.lastIndexOf(".");
		if (lastDotIndex == -1) {
			if (originalName.length() > MaxLength) {
				return originalName.substring(0, MaxLength) + "...";
			}
			return originalName;
		}

		String firstPart = originalName.substring(0, lastDotIndex);
		String lastPart = originalName.substring(lastDotIndex + 1);

		if (firstPart.length() > MaxLength) {
			firstPart = firstPart.substring(0, MaxLength); // +"..." at final return
			IsPartTruncated = true;
		}

		if (lastPart.length() > MaxExtLength) {
			lastPart = lastPart.substring(0, MaxExtLength);
			IsPartTruncated = true;
		}
		String truncatedString = "";
		if (IsPartTruncated)
			truncatedString = firstPart + "..." + lastPart;
		else
			truncatedString = firstPart + "." + lastPart;

		return truncatedString;
	}

	/**
	 * Mutable shared value read on every call of CopyResourceToOSAppFolder and GetAppFolderFile,
	 * so changing it changes the folder they use.
	 */
	public static String APPName = "Contoso Print App";

	public static String getAPPName() {
		return APPName;
	}

	public static void setAPPName(String aPPName) {
		APPName = aPPName;
	}

	/**
	 * Creates the config folder if needed, copies source into it and returns the destination. An
	 * existing destination is kept: the FileAlreadyExistsException is logged and the path is still
	 * returned. Any other IOException, from the folder or the copy, returns null.
	 */
	public static Path CopyResourceToOSAppFolder(Path source) {
		Path configFolderPath = getConfigDirectory(APPName);
		Path destinationFilePath = configFolderPath.resolve(source.getFileName());
		// Ensure the directory exists
		try {
			if (!Files.isDirectory(configFolderPath)) {
				Files.createDirectories(configFolderPath); // Create the directory and any necessary parent directories
				logger.info("Directory ensured to exist at: " + configFolderPath.toAbsolutePath());
			} else {
				logger.info("Config Folder Already Exists: " + configFolderPath.toAbsolutePath());
			}	
			Files.copy(source, destinationFilePath, StandardCopyOption.COPY_ATTRIBUTES);
		} catch (FileAlreadyExistsException  e) {
			logger.info("File Already Exists: " + e.getMessage());
		}catch (IOException e) { 
			logger.info("Failed to create directory: " + e.getMessage());
			return null;
		}
		return destinationFilePath;
	}

	/**
	 * Asks the class loader for the bare name, then under "Dev/", then under "resources/Dev/", and
	 * returns the first hit. If all three miss, getPath throws NullPointerException, so callers
	 * get an exception instead of null.
	 */
	public static URL GetResourceFile(String resourceFileName) {
		URL resourceFileURL = null;
		if (resourceFileURL == null) {
			logger.info("Try Getting java resource file: " + resourceFileName);
			resourceFileURL = SmartPayPrintClient.class.getClassLoader()
					.getResource(Paths.get("").resolve(resourceFileName).toString());
		}

		if (resourceFileURL == null) {
			logger.info("Try Getting java resource file under [Dev/]: " + resourceFileName);

			resourceFileURL = SmartPayPrintClient.class.getClassLoader()
					.getResource("Dev/" + resourceFileName);
		}

		if (resourceFileURL == null) {
			logger.info("Try Getting java resource file under [resources/Dev/]:" + resourceFileName);
			resourceFileURL = SmartPayPrintClient.class.getClassLoader()
					.getResource("resources/Dev/" + resourceFileName);
		}
		logger.info("Path : " + resourceFileURL.getPath());
		return resourceFileURL;
	}

	public static Path GetAppFolderFile(String resourceFileName) {
		return getConfigDirectory(APPName).resolve(resourceFileName);
	}

	/**
	 * Uses a new ObjectMapper on each call; {"a":1,} parses like {"a":1}.
	 */
	public static <T> T fromJson(String json, Class<T> classToReturn) throws Exception {

		// allow trailing comma
		return new ObjectMapper().configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true).readValue(json, classToReturn);
	}

	public static String toJson(Object obj) throws Exception {

		return new ObjectMapper().writeValueAsString(obj);
	}

	/**
	 * The second setSerializationInclusion replaces the first, so NON_EMPTY applies: null values,
	 * empty strings and empty collections and maps are left out.
	 */
	public static String toJsonPrettyNonNullTreatingDateTypes(Object obj) throws Exception {
		return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
				.setSerializationInclusion(JsonInclude.Include.NON_EMPTY).writerWithDefaultPrettyPrinter()
				.writeValueAsString(obj);
	}

	public static String ConvertNonAlphaCharToTimestamp(String inStr) {
		// \u4F60\u597D.pdf
		String outStr = "";
		String inStrUnicode = StringEscapeUtils.escapeJava(inStr);
		logger.info("File Name in unicode : " + inStrUnicode);

		// Match a unicode escape (backslash, u, four hex digits), which escapeJava writes for each non-ASCII or control character
		Pattern pattern = Pattern.compile("\\\\u[0-9a-f]{4}", Pattern.CASE_INSENSITIVE);

		// Get a matcher for the given input using the compiled pattern
		Matcher matcher = pattern.matcher(inStrUnicode);

		if (matcher.find()) {
			logger.info("Founded unicode , convert name to timestamp:" + inStrUnicode);
			// Get the current date and time
			LocalDateTime now = LocalDateTime.now();

			// Create a formatter to format the date and time
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

			// Format the date and time
			String formattedTimestamp = now.format(formatter);

			outStr = formattedTimestamp;
		} else {
			// The escaped name contains no unicode escape: the name is plain ASCII

			outStr = inStr;
		}

		return outStr;
	}

	/**
	 * A missing resource makes getResourceAsStream return null, and Properties.load then throws
	 * NullPointerException; try-with-resources does not try to close a null stream.
	 */
	public static Properties GetBuildProperties() throws FileNotFoundException, IOException {
		String resourceName = "build.properties";
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Properties props = new Properties();
		try (InputStream resourceStream = loader.getResourceAsStream(resourceName)) {
			props.load(resourceStream);
		}
		return props;

	}

	/**
	 * Builds "Version-<app.version>-<yyMMdd>" from the app.version system property and the
	 * ISO-8601 instant in build.date. The date is shown in Asia/Hong_Kong time (UTC+8), so a build
	 * at 20:00 UTC shows the next day. Any failure is logged and returns the empty string, since
	 * versionDisplay is assigned last; an unset app.version prints as "null".
	 */
	public static String GetVersionDisplay() {
		String buildDateLocal = "";
		String packageVersion = "";
		String versionDisplay = "";
		try {
			Properties buildProp = GetBuildProperties();
			// ------- Build date ----
			String buildDateUTC = buildProp.getProperty("build.date");
			logger.info("Build Date = " + buildDateUTC);
			Instant buildDateUTCInst = Instant.parse(buildDateUTC);
			// ---------- Convert to local ----------
			ZonedDateTime zdt = buildDateUTCInst.atZone(ZoneId.of("Asia/Hong_Kong"));
			buildDateLocal = zdt.format(DateTimeFormatter.ofPattern("yyMMdd"));
			// ------------ Version ---------------
			packageVersion = System.getProperty("app.version");
			logger.info("App Version = [" + packageVersion + "]");
			versionDisplay = String.format("Version-%s-%s", packageVersion, buildDateLocal);
			logger.info("Version Display  = [" + versionDisplay + "]");

		} catch (Exception e) {
			logger.error(e);
		}
		return versionDisplay;
	}
}

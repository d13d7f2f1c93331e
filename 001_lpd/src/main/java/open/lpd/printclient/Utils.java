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

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
	public long spoolFileSearchEndIndex = Long.MAX_VALUE;

	public long getSpoolFileSearchEndIndex() {
		return spoolFileSearchEndIndex;
	}

	public void setSpoolFileSearchEndIndex(Long spoolFileSearchEndIndex) {
		this.spoolFileSearchEndIndex = spoolFileSearchEndIndex;
	}

	private static final Logger logger = LogManager.getLogger(Utils.class);

	public static String insertFileContent(File dataFile, String userId, String password) throws IOException {
		// build the lines to insert after the first 9 bytes
		String line = java.lang.System.lineSeparator() + "@PJL COMMENT USERID=" + userId
				+ java.lang.System.lineSeparator() + "@PJL COMMENT PWD=" + password + java.lang.System.lineSeparator();
		byte[] lineBytes = line.getBytes();
		byte[] fileBytes = Files.readAllBytes(dataFile.toPath());
		byte[] outputBytes = new byte[fileBytes.length + lineBytes.length];
		System.arraycopy(fileBytes, 0, outputBytes, 0, 9);
		System.arraycopy(lineBytes, 0, outputBytes, 9, lineBytes.length);
		System.arraycopy(fileBytes, 9, outputBytes, 9 + lineBytes.length, fileBytes.length - 9);
		// save file
		String newPath = dataFile.toPath() + "-1";
		Files.write(Paths.get(newPath), outputBytes);
		return newPath;

	}

	// assume the content is english char
	public static String InsertUserPWToSpoolFile(File dataFile, String userId, String password) throws IOException {
		// copy to a new file and edit the copy
		String newPath = dataFile.toPath() + "-1";
		File newFile = new File(newPath);
		Files.copy(dataFile.toPath(), newFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String targetJobMode = "@PJL JOB MODE=PRINTER";
		String insertRow = String.format("@PJL COMMENT USERID=\"%s\"\n", userId);
		InsertJobAttrAfter(newFile, targetJobMode, insertRow, true);

		String targetJobMode2 = "@PJL COMMENT FXJOBINFO END";
		String insertRow2 = String.format("@PJL COMMENT PWD=%s\n", password);
		InsertJobAttrAfter(newFile, targetJobMode2, insertRow2, false);

		targetJobMode2 = "@PJL COMMENT PRINTJOBINFO END";
		insertRow2 = String.format("@PJL COMMENT PWD=%s\n", password);
		InsertJobAttrAfter(newFile, targetJobMode2, insertRow2, false);
		targetJobMode2 = "@PJL ENTER LANGUAGE=PCLXL";
		insertRow2 = String.format("@PJL COMMENT PWD=%s\n", password);
		InsertJobAttrAfter(newFile, targetJobMode2, insertRow2, false);
		return newPath;
	}

	public static void InsertJobAttrAfter(File newFile, String targetJobMode, String insertRow, Boolean insertAfter)
			throws IOException {

		byte[] fileBytes = Files.readAllBytes(newFile.toPath());
		byte[] targetJobModeBytes = targetJobMode.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		byte[] insertRowBytes = insertRow.getBytes(java.nio.charset.StandardCharsets.UTF_8);

		long CheckFileByteLen = 4096;
		long targetJobModeIndex = SearchBytes(fileBytes, targetJobModeBytes, -1, CheckFileByteLen);
		if (targetJobModeIndex < 0) {
			System.out.print("search job attribute not found , exit function ");
			return;
		}
		long targetJobModelineEndIndex = 0;
		if (!insertAfter) {
			targetJobModelineEndIndex = targetJobModeIndex + 1;
		} else {
			// search next line end
			targetJobModelineEndIndex = SearchBytes(fileBytes, "\n".getBytes(), targetJobModeIndex, CheckFileByteLen);
			targetJobModelineEndIndex += "\n".length() + 1;
		}

		byte[] fileBytes2 = Files.readAllBytes(newFile.toPath());
		byte[] outputBytes = new byte[fileBytes2.length + insertRowBytes.length];
		System.arraycopy(fileBytes2, 0, outputBytes, 0, (int) targetJobModelineEndIndex);
		System.arraycopy(insertRowBytes, 0, outputBytes, (int) targetJobModelineEndIndex, insertRowBytes.length);
		System.arraycopy(fileBytes2, (int) targetJobModelineEndIndex, outputBytes,
				(int) (targetJobModelineEndIndex + insertRowBytes.length),
				(int) (fileBytes2.length - targetJobModelineEndIndex));
		Files.write(newFile.toPath(), outputBytes);

	}

	private static long SearchBytes(byte[] haystack, byte[] needle, long startindex, long endindex) {

		long i = Math.max(0, startindex);
		long endi = Math.min(haystack.length - needle.length, endindex);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(haystack);
		byteIn.skip(i);
		for (; i <= endi; ++i) {
			byte[] gotByte = new byte[needle.length];
			long readIdx = 0;
			try {
				readIdx = byteIn.skip(1);
				byteIn.mark((int) (readIdx));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				byteIn.read(gotByte, 0, needle.length);
				byteIn.reset();
			} catch (Exception e) {
			}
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

	public static Path getConfigDirectory(String appName) {
		final String os = System.getProperty("os.name").toLowerCase();
		final String userHome = System.getProperty("user.home");
		Path configDir;

		if (os.contains("win")) {
			// Windows: Use PROGRAMDATA directory
			String appData = System.getenv("PROGRAMDATA");
			configDir = Paths.get(appData, appName);
		} else if (os.contains("mac")) {
			// macOS: Use Application Support directory
			configDir = Paths.get("/", "Library", "Application Support", appName);
		} else {
			// Linux/Unix: Use XDG Base Directory Specification or default to ~/.config
			String xdgConfigHome = System.getenv("XDG_CONFIG_HOME");
			if (xdgConfigHome != null) {
				configDir = Paths.get(xdgConfigHome, appName);
			} else {
				configDir = Paths.get(userHome, ".config", appName);
			}
		}

		return configDir;
	}

	public static File TestGetFileContent(Logger logger, String fileName, boolean isWindows, boolean isMac,
	        boolean isLinux) throws StreamReadException, DatabindException, IOException {
		File currentDirectory = null;
		Path appPath = null;
	    String  jpackage_apppath =System.getProperty("jpackage.app-path");

		try {
			appPath = Path.of(jpackage_apppath);
		} catch (Exception e) {
		}		
		if (appPath != null && Files.exists(appPath.getParent())) {
			logger.info("Exists jackage.app-path folder :" + appPath.getParent().getFileName());
			if (isWindows)
				currentDirectory = appPath.getParent().toFile();
			else
		    	currentDirectory = appPath.getParent().getParent().toFile();

		} else {

			if (isWindows) {
				logger.info("Process Winodws Path");

				currentDirectory = new File(new File("").getAbsolutePath());
			}
			if (isMac) { // mac
				// use the folder of the running jar or class path
				logger.info("Process Mac Path");
				URL jarUrl = SmartPayPrintClient.class.getProtectionDomain().getCodeSource().getLocation();

				Path jarPath = Paths.get(jarUrl.getPath());
				currentDirectory = jarPath.getParent().toFile();

			}
			if (isLinux) { // linux
				// use the folder of the running jar or class path
				URL jarUrl = SmartPayPrintClient.class.getProtectionDomain().getCodeSource().getLocation();

				Path jarPath = Paths.get(jarUrl.getPath());
				currentDirectory = jarPath.getParent().toFile();

			}
		}
		try { // log where the resources are found
			URL resPath = SmartPayPrintClient.class.getResource("");
			URI uri = resPath.toURI();
			// Create a Path object from the resource URI
			java.nio.file.Path path = Paths.get(uri);
			// Log the resource path
			logger.info("resource 1: " + path.toString());

			URL resourceUrl = SmartPayPrintClient.class.getClassLoader().getResource("configuration.json");
			if (resourceUrl == null) {
				logger.info("Resource not found: configuration.json");
			}

			try {
				// Check if the resource is a file or a JAR entry
				File file = Paths.get(resourceUrl.toURI()).toFile();
				String absolutePath = file.getAbsolutePath();
				logger.info("Absolute Path: " + absolutePath);
			} catch (Exception e) {
				logger.info(
						"Error converting resource URL to File object. This can happen if the resource is inside a JAR file.");
				e.printStackTrace();
			}

		} catch (Exception exp) {
			logger.info(exp);
		}
		logger.info("Test Cur Path :" + currentDirectory.getAbsolutePath());
		Optional<Path> configJson = Files.walk(currentDirectory.toPath().toAbsolutePath())
				.filter(path1 -> path1.toString().endsWith(fileName)).findFirst();
		Path configJson2 = configJson.orElse(Paths.get(""));
		String content = Files.readString(configJson2);
		logger.info("configJson2 full Path : " + configJson2.toAbsolutePath());
		logger.info("config file content :\n" + content);
		return configJson2.toFile();
	}

	/**
	 * Cleans a filename by removing or replacing characters that are illegal in
	 * filenames on different operating systems.
	 *
	 * @param badFileName The filename to be cleaned.
	 * @return A cleaned filename.
	 */
	public static String cleanFileName(String badFileName) {
		// Replace illegal characters with underscores or remove them
		String cleanName = badFileName.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1F]", "_");

		// Check for reserved names on Windows
		String[] reservedNames = { "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7",
				"COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9" };

		for (String reserved : reservedNames) {
			if (cleanName.equalsIgnoreCase(reserved) || cleanName.toLowerCase().startsWith(reserved.toLowerCase() + ".")) {
				return "_" + cleanName + "_"; // Prefix with underscore to avoid reserved names
			}
		}

		// Trim spaces and periods at the end (not allowed in some systems)
		cleanName = cleanName.replaceAll("[ .]+$", "");

		return cleanName;
	}

	// process long file name
	public static String TruncateLongFileName(String originalName, int MaxLength) {
		int MaxExtLength = 10;
		boolean IsPartTruncated = false;
		if (originalName == null || originalName.isEmpty()) {
			return originalName;
		}
		int lastDotIndex = originalName.lastIndexOf(".");

		if (lastDotIndex == -1) {
			if (originalName.length() > MaxLength)
				return originalName.substring(0, MaxLength) + "...";
			else
				return originalName;
		}

		String firstPart = originalName.substring(0, lastDotIndex);
		String lastPart = originalName.substring(lastDotIndex + 1);

		// first part max MaxLength chars
		if (firstPart.length() > MaxLength) {
			firstPart = firstPart.substring(0, MaxLength);
			IsPartTruncated = true;
		}

		// extName max 10 chars
		if (lastPart.length() > MaxExtLength) {
			lastPart = lastPart.substring(0, MaxExtLength);
			IsPartTruncated = true;
		}

		String truncatedString = "";
		if (IsPartTruncated) {

			truncatedString = firstPart + "..." + lastPart;

		} else {
			truncatedString = firstPart + "." + lastPart;
		}
		return truncatedString;

	}

	public static String APPName = "Demo Spool Tool";

	public static String getAPPName() {
		return APPName;
	}

	public static void setAPPName(String aPPName) {
		APPName = aPPName;
	}

	// ensure the resource is copy os home folder
	public static Path CopyResourceToOSAppFolder(Path source) {
		Path configFolderPath = Utils.getConfigDirectory(APPName);
		Path destinationFilePath = configFolderPath.resolve(source.getFileName());
		try {
			if (!Files.isDirectory(configFolderPath)) {
				Files.createDirectories(configFolderPath); // Creates directory if not exists
				logger.info("Directory ensured to exist at: " + configFolderPath.toAbsolutePath());

			} else {
				logger.info("Config Folder Already Exists: " + configFolderPath.toAbsolutePath());
			}
			Files.copy(source, destinationFilePath, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
		} catch (java.nio.file.FileAlreadyExistsException e) {

			logger.info("File Already Exists: " + e.getMessage());
		} catch (java.io.IOException e) {
			logger.info("Failed to create directory: " + e.getMessage());
		}

		return destinationFilePath;
	}

	public static URL GetResourceFile(String resourceFileName) {
		URL resourceFileURL = null;

		// resource root
		if (resourceFileURL == null) {
			logger.info("Try Getting java resource file: " + resourceFileName);
			resourceFileURL = SmartPayPrintClient.class.getClassLoader()
					.getResource(java.nio.file.Paths.get("").resolve(resourceFileName).toString());

		}

		// Dev folders
		if (resourceFileURL == null) {
			logger.info("Try Getting java resource file under [Dev/]: " + resourceFileName);
			resourceFileURL = SmartPayPrintClient.class.getClassLoader()
					.getResource(java.nio.file.Paths.get("Dev").resolve(resourceFileName).toString());

		}
		if (resourceFileURL == null) {
			logger.info("Try Getting java resource file under [resources/Dev/]:" + resourceFileName);
			resourceFileURL = SmartPayPrintClient.class.getClassLoader()
					.getResource(java.nio.file.Paths.get("resources/Dev").resolve(resourceFileName).toString());
		}

		logger.info("Path : " + resourceFileURL.getPath());
		return resourceFileURL;
	}

	public static Path GetAppFolderFile(String resourceFileName) {
		Path configFolderPath = Utils.getConfigDirectory(APPName);
		Path destinationFilePath = configFolderPath.resolve(resourceFileName);
		return destinationFilePath;
	}

	public static <T> T fromJson(String json, Class<T> classToReturn) throws Exception {
		return new ObjectMapper().configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true).readValue(json,
				classToReturn);
	}

	public static String toJson(Object obj) throws Exception {
		return new ObjectMapper().writeValueAsString(obj);
	}

	public static String toJsonPrettyNonNullTreatingDateTypes(Object obj) throws Exception {
		return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
				.setSerializationInclusion(JsonInclude.Include.NON_EMPTY).writerWithDefaultPrettyPrinter()
				.writeValueAsString(obj);
	}

	public static String ConvertNonAlphaCharToTimestamp(String inStr) {
		String outStr = "";
		String inStrUnicode = StringEscapeUtils.escapeJava(inStr);
		logger.info("File Name in unicode : " + inStrUnicode);
		Pattern pattern = Pattern.compile("[\\d+]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inStrUnicode);
		if (matcher.find()) {
			logger.info("Founded unicode , convert name to timestamp:" + inStrUnicode);
			// Create a LocalDateTime object for the current time
			LocalDateTime now = LocalDateTime.now();
			// Define a format for the timestamp
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
			// Format the timestamp
			String formattedTimestamp = now.format(formatter);
			outStr = formattedTimestamp;

		} else
			outStr = inStr;

		return outStr;

	}

	public static Properties GetBuildProperties() throws FileNotFoundException, IOException {
		String resourceName = "build.properties";
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Properties props = new Properties();
		try (InputStream resourceStream = loader.getResourceAsStream(resourceName)) {
			props.load(resourceStream);
		}

		return props;
	}

	public static String GetVersionDisplay() {
		String buildDateLocal = "";
		String packageVersion = "";
		String versionDisplay = "";

		try {
			Properties buildProp = Utils.GetBuildProperties();
			String buildDateUTC = buildProp.getProperty("build.date");
			logger.info("Build Date = " + buildDateUTC);

			Instant buildDateUTCInst = Instant.parse(buildDateUTC);

			ZonedDateTime zdt = buildDateUTCInst.atZone(ZoneId.of("Asia/Hong_Kong"));

			buildDateLocal = zdt.format(DateTimeFormatter.ofPattern("yyMMdd"));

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

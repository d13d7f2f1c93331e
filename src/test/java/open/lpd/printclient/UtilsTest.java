/*
 * Checks that the bundled configuration.json can be copied into the OS application folder and read
 * back as a Configuration with at least one web service entry. The test finds the resource, copies
 * it, looks the copy up again by file name, parses it with Jackson and asserts the list is not
 * empty. Every exception is rethrown as an AssertionError, so the test fails with the cause
 * attached.
 */
package open.lpd.printclient;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class UtilsTest {
	private static final Logger logger = LogManager.getLogger(UtilsTest.class);
	private Utils utils;

	@Test
	public void TestCopyConfigurationToAppFolder() {
		String configFileName = "configuration.json";
		URL conFileURL = Utils.GetResourceFile(configFileName);

		try {
			// copy resource file from jar to os config folder

			Path appFolderConfig = Utils.CopyResourceToOSAppFolder(Path.of(conFileURL.toURI()));
			logger.info("appFolderConfig :" + appFolderConfig);

			Path configAppFolderPath = Utils.GetAppFolderFile(configFileName);
			logger.info("configAppFolderPath :" + configAppFolderPath);
			// Trailing commas are accepted, so a config ending a list or object with a comma still
			// parses.
			Configuration conf = new ObjectMapper().configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true)
					.readValue(configAppFolderPath.toFile(), Configuration.class);

			logger.info("content : " + Utils.toJson(conf));
			Assert.assertFalse(conf.getWebServiceConfigs().isEmpty());

		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new AssertionError(e);
		} catch (StreamReadException e) {
			e.printStackTrace();
			throw new AssertionError(e);
		} catch (DatabindException e) {
			e.printStackTrace();
			throw new AssertionError(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AssertionError(e);
		}

	}
}

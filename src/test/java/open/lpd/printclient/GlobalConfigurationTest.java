/*
 * Checks how the client treats a global configuration fetched from the GlobalConfigurationURL in
 * app.properties. The file is written into the folder that Utils.getConfigDirectory gives for the
 * app.name each test sets. A valid answer replaces the local consoles and is saved as
 * configuration.json. A server entry without the separator keeps the built-in consoles and shows a
 * failure note.
 */
package open.lpd.printclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

import stubs.ConsoleStub;

public class GlobalConfigurationTest {

    @Test
    public void TestGlobalConsolesReplaceTheLocalOnes() throws Exception {
        ConsoleStub.main(new String[] { Files.createTempDirectory("SmartPayConsoleJobs").toString() });
        System.setProperty("app.name", "Global Configuration Test");
        Path configFolder = Utils.getConfigDirectory("Global Configuration Test");
        Files.createDirectories(configFolder);
        Files.writeString(configFolder.resolve("app.properties"), "GlobalConfigurationURL=http://127.0.0.1:3335/configuration.json\n");

        ClientWindow window = ClientWindow.start("00062.SPL");

        List<String> stubConsoles = List.of("SmartPay Console Stub", "SmartPay LPD Console Stub");
        // Skips the first item, which the other tests show to be the Select prompt rather than a
        // console.
        Assert.assertEquals(stubConsoles, window.consoles().subList(1, window.consoles().size()));
        Configuration saved = new ObjectMapper().readValue(configFolder.resolve("configuration.json").toFile(), Configuration.class);
        Assert.assertEquals(stubConsoles, saved.getWebServiceConfigs().stream().map(WebServiceConfig::getName).collect(Collectors.toList()));
        window.click("Cancel");
    }

    @Test
    public void TestServerEntryWithoutSeparatorKeepsTheLocalConsoles() throws Exception {
        // Port 0 lets the system pick a free port, which the properties line below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/configuration.json", exchange -> {
            byte[] body = "{\"servers\": [\"Lab console without URL\"], \"message\": \"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("app.name", "Bad Global Configuration Test");
        Path configFolder = Utils.getConfigDirectory("Bad Global Configuration Test");
        // Removing the folder left by an earlier run keeps a saved configuration from supplying
        // consoles.
        FileUtils.deleteDirectory(configFolder.toFile());
        Files.createDirectories(configFolder);
        Files.writeString(configFolder.resolve("app.properties"),
                "GlobalConfigurationURL=http://127.0.0.1:" + server.getAddress().getPort() + "/configuration.json\n");

        ClientWindow window = ClientWindow.start("00062.SPL");

        Assert.assertEquals(List.of("Select SmartPay Console ...", "SmartPay Console", "SmartPay LPD Console"), window.consoles());
        // The second text area carries the failure note, while the first holds the document name.
        Assert.assertEquals("Load console setting failure", window.find(JTextArea.class, 1).getText());
        window.click("Cancel");
        server.stop(0);
    }
}

package open.lpd.printclient;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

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
        Assert.assertEquals(stubConsoles, window.consoles().subList(1, window.consoles().size()));
        Configuration saved = new ObjectMapper().readValue(configFolder.resolve("configuration.json").toFile(), Configuration.class);
        Assert.assertEquals(stubConsoles, saved.getWebServiceConfigs().stream().map(WebServiceConfig::getName).collect(Collectors.toList()));
        window.click("Cancel");
    }
}

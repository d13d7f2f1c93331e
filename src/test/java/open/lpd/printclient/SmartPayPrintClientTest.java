/*
 * Runs the client end to end on sample jobs. The first test checks the starting window, and that
 * Cancel removes the job folder and closes the frame. The second checks that Submit with no
 * console, UserID or Password reports all three at once and then enables the form again.
 */
package open.lpd.printclient;

import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

public class SmartPayPrintClientTest {

    @Test
    public void TestStartShowsJobAndConsolesThenCancelDeletesJob() throws Exception {
        System.setProperty("app.name", "Start Test");
        // Deleting the configuration folder makes the client fall back to its two built-in
        // consoles.
        FileUtils.deleteDirectory(Utils.getConfigDirectory("Start Test").toFile());
        ClientWindow window = ClientWindow.start("dfA292fbhks-macbook-p");

        Assert.assertEquals(List.of("Select SmartPay Console ...", "SmartPay Console", "SmartPay LPD Console"), window.consoles());
        Assert.assertEquals("SmartPay Console", window.find(JComboBox.class, 0).getSelectedItem());
        Assert.assertEquals("Meeting Notes.pdf", window.find(JTextArea.class, 0).getText());
        Assert.assertTrue(Files.exists(window.jobFolder.resolve("Meeting Notes.pdf")));

        window.click("Cancel");
        Assert.assertFalse(Files.exists(window.jobFolder));
        Assert.assertFalse(window.frame.isDisplayable());
    }

    @Test
    public void TestSubmitNamesEachMissingField() throws Exception {
        ClientWindow window = ClientWindow.start("00062.SPL");
        SwingUtilities.invokeAndWait(() -> window.find(JComboBox.class, 0).setSelectedIndex(0));

        // Uses invokeLater rather than click, because the validation dialog is modal and would
        // block invokeAndWait until it is closed.
        SwingUtilities.invokeLater(window.button("Submit")::doClick);
        Assert.assertEquals("Please select a console.\nPlease fill in UserID.\nPlease fill in Password.",
                ClientWindow.closeDialog(window.frame, "Validation Error"));

        ClientWindow.waitFor(() -> window.find(JTextField.class, 0).isEnabled() && window.button("Submit").isEnabled());
        window.click("Cancel");
    }
}

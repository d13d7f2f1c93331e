/*
 * Drives the print client from tests. start runs the client's main method on a job from the test
 * resources, waits for the first visible JFrame, and pairs it with the one temp folder that
 * appeared during start-up. The other helpers search the frame's component tree, click buttons on
 * the Swing event thread, close modal dialogs and poll for conditions, all through the shared
 * waitFor loop.
 */
package open.lpd.printclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helper: starts the client on a test job the way main does, and reaches into its window. */
class ClientWindow {
    final JFrame frame;
    final Path jobFolder;

    private ClientWindow(JFrame frame, Path jobFolder) {
        this.frame = frame;
        this.jobFolder = jobFolder;
    }

    static ClientWindow start(String jobName) throws Exception {
        // Notes the folders already in the temp directory, so the job folder made by this start
        // can be found by difference; if none appeared, next() throws NoSuchElementException.
        Set<Path> before = jobFolders();
        Path job = Path.of(ClientWindow.class.getClassLoader().getResource("spoolFiles/" + jobName).toURI());
        SmartPayPrintClient.main(new String[] { job.toString() });
        JFrame frame = waitFor(() -> (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof JFrame && f.isShowing()).findFirst().orElse(null));
        Set<Path> started = jobFolders();
        started.removeAll(before);
        return new ClientWindow(frame, started.iterator().next());
    }

    private static Set<Path> jobFolders() throws IOException {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(f -> f.getFileName().toString().startsWith("SmartPayPrintJob")).collect(Collectors.toSet());
        }
    }

    <T> T find(Class<T> type, int index) {
        // The index counts matches in the order all walks the tree, where a container comes before
        // its children, so 0 is the first match found.
        return all(frame.getContentPane(), type).get(index);
    }

    List<Object> consoles() {
        JComboBox<?> consoles = find(JComboBox.class, 0);
        return IntStream.range(0, consoles.getItemCount()).mapToObj(consoles::getItemAt).collect(Collectors.toList());
    }

    JButton button(String text) {
        // Matches the exact text of the first such button; get() throws if no button has that
        // text.
        return all(frame.getContentPane(), JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    void click(String text) throws Exception {
        // invokeAndWait blocks until doClick returns, so a click that opens a modal dialog would
        // hang here; such clicks need invokeLater instead.
        SwingUtilities.invokeAndWait(button(text)::doClick);
    }

    static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    /** Waits for the owner's modal dialog of that title, reads its message and closes it. */
    static Object closeDialog(Window owner, String title) throws Exception {
        JDialog dialog = waitFor(() -> (JDialog) Arrays.stream(owner.getOwnedWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                .findFirst().orElse(null));
        Object message = all(dialog.getContentPane(), JOptionPane.class).get(0).getMessage();
        SwingUtilities.invokeAndWait(dialog::dispose);
        return message;
    }

    /** Polls until the supplier gives something other than null or false. */
    static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            T value = condition.get();
            // Treating false like null lets the same loop wait either for an object or for a
            // Boolean condition.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        // 200 tries, each followed by 100 ms of sleep, make up the 20 seconds.
        throw new AssertionError("waited 20 s in vain");
    }
}

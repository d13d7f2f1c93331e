/*
 * Runs a desktop dialog that takes a print job file, lets the user pick a print console and enter
 * credentials, and hands the job to a background worker. main copies the job into a fresh
 * temporary folder and passes its parsed metadata to ShowWindows, which loads app.properties,
 * optionally fetches a remote configuration and writes it over the local configuration.json, then
 * fills the console list from that local file. Instance fields carry state between these steps:
 * appProperties and webServices are filled before or during the window build, loadAppErrorMsg
 * gathers failures for the red message area, and docNameFilePath holds the renamed job file that
 * submit sends. Submit picks an HTTP upload worker or an LPD worker depending on whether the
 * chosen console has an LPD host, while Cancel and window close delete the job's temporary folder.
 */
package open.lpd.printclient;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.formdev.flatlaf.util.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import open.lpd.common.AppLogger;
import open.lpd.server.impl.PrintJobInfo;

import org.apache.commons.io.FileUtils;

public class SmartPayPrintClient {

	/**
	 * Shared with the upload and LPD workers through their logger field on submit; the rest of the
	 * class logs through AppLogger's static methods.
	 */
	private static final AppLogger logger = new AppLogger();

	/**
	 * Console entries in the same order as the combo box items after its placeholder, so combo
	 * index i maps to webServices index i - 1; replaced wholesale by the local configuration load
	 * and appended to by the runtime test console.
	 */
	private List<WebServiceConfig> webServices = new ArrayList<>();

	/**
	 * The job file as handed to ShowWindows, under its pre-rename name; afterwards only its parent
	 * folder is used, to delete the job's temporary folder on cancel or close.
	 */
	private File uploadFile = null;
	/**
	 * The red message area, set once the form is built; until then it is null and
	 * SetMsgConfigMsgLabel does nothing.
	 */
	private JTextArea gConfigMsgLabel = null;

	/**
	 * Lets error paths write a message without checking whether the window exists yet.
	 */
	private void SetMsgConfigMsgLabel(String message) {
		if (gConfigMsgLabel != null)
			gConfigMsgLabel.setText(message);
	}

	/**
	 * Failure messages gathered while loading remote and local configuration and renaming the job
	 * file; if any exist when the form is finished they are joined one per line and replace the
	 * configuration message in the message area.
	 */
	private List<String> loadAppErrorMsg = new ArrayList<String>();
	/**
	 * Path of the job file after it is renamed to the sanitized document name; the submit handler
	 * uploads from here.
	 */
	private Path docNameFilePath;

	/**
	 * User-facing texts added to loadAppErrorMsg or shown in the message area; they are plain
	 * static fields, so any code can reassign them.
	 */
	public static class ErrorMessages {
		public static String RetrieveRemoteConfigFail = "Retrieve remote console setting failure";
		public static String LoadConfigFail = "Load console setting failure";
		public static String FileProcessFail = "File process failure";
		public static String JobSubmitFail = "Job submit failure";
	}

	/**
	 * Applies the same platform settings as ShowWindows and builds a simpler form with a file type
	 * box, user ID and password fields on the event dispatch thread.
	 */
	public void ShowWindowsDummy() {
		// The macOS properties request the screen menu bar, set the application name and follow
		// the system appearance; they are set before any frame is created.
		if (SystemInfo.isMacOS) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.application.name", "Smartpay MacOS Client");
			System.setProperty("apple.awt.application.appearance", "system");
		}
		if (SystemInfo.isLinux) {
			// make JFrames look good on Linux (called "Client Side Decorations")
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
		
		// Installs the FlatLaf macOS-style light look and feel before any component is created on
		// the event thread, so the form picks it up.
		FlatMacLightLaf.setup();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame("SmartPay Print Client");

				Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
				int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
				int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
				frame.setLocation(x, y);

				JPanel panel = new JPanel();
				panel.setLayout(new MigLayout("insets dialog,hidemode 3", "[grow,fill]", "[grow,fill]"));

				JLabel pathLabel = new JLabel("Path:");
				JTextField pathField = new JTextField();
				JButton submitButton = new JButton("Submit");
				JButton cancelButton = new JButton("Cancel");

				JComboBox<String> fileTypeComboBox = new JComboBox<>();
				fileTypeComboBox.addItem("Select file type...");
				// dummy test
				panel.add(fileTypeComboBox, "span, grow");

				JLabel userIDLabel = new JLabel("UserID:");
				panel.add(userIDLabel);

				JTextField userIDField = new JTextField();
				panel.add(userIDField, "span, grow");

				JLabel passwordLabel = new JLabel("Password:");
				panel.add(passwordLabel);

				JPasswordField passwordField = new JPasswordField();
				panel.add(passwordField, "span, grow");

				JSeparator separator = new JSeparator();
				separator.setOrientation(SwingConstants.HORIZONTAL);
				panel.add(separator, "span, grow");

				panel.add(submitButton);
				panel.add(cancelButton);

				submitButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Handle submit button click
						String path = pathField.getText();
						String fileType = (String) fileTypeComboBox.getSelectedItem();
						String userID = userIDField.getText();
						char[] password = passwordField.getPassword();

						// Close the dialog
						frame.dispose();
					}
				});

				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Close the dialog
						frame.dispose();
					}
				});

				frame.add(panel);
				frame.setMinimumSize(new Dimension(600, 200));
				frame.setLocationRelativeTo(null);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.pack();
				
				frame.setAlwaysOnTop(true);
				frame.setVisible(true);

				frame.dispose();
			}
		});

	}

	/**
	 * Expects the job file path as args[0]; with no argument the array access throws before any
	 * window appears.
	 */
	public static void main(String[] args) throws IOException {
		// the client deletes the job file's folder when it is done, so it works on a copy in a folder of its own
		File jobFile = new File(args[0]);
		Path jobFolder = Files.createTempDirectory("SmartPayPrintJob");
		// The target cannot already exist in a freshly created folder; the copy is both the source
		// of the parsed metadata and the file later renamed and uploaded.
		File dataFile = Files.copy(jobFile.toPath(), jobFolder.resolve(jobFile.getName())).toFile();

		new SmartPayPrintClient().ShowWindows(new PrintJobInfo().parsePrintJob(dataFile), dataFile);
	}

	/**
	 * Returns the location of the code source this class was loaded from, a jar or classes folder,
	 * or null when that lookup throws; used only for logging.
	 */
	public static URL getCurrentJarPath() {
		try {
			return SmartPayPrintClient.class.getProtectionDomain().getCodeSource().getLocation();
		} catch (Exception e) {
			AppLogger.error("get path error :" + e.getMessage());
			return null;
		}
	}

	/**
	 * Runs on the caller's thread up to the invokeLater call: it logs environment details, applies
	 * the app.name override, copies default config files and loads app.properties, then queues the
	 * window build on the event dispatch thread and returns at once. documentName from metaData
	 * titles the form and names the renamed file.
	 */
	public void ShowWindows(Map<String, String> metaData, File dataFile) {

		AppLogger.info("Begin ShowWindows " + dataFile.getAbsolutePath());
		uploadFile = dataFile;
		AppLogger.info("Upload File Path: " + dataFile.getAbsolutePath());

		AppLogger.info("current dir = " + System.getProperty("user.dir"));
		AppLogger.info("jpackage.app-path = " + System.getProperty("jpackage.app-path"));

		AppLogger.info("Original FileName = " + dataFile.getName());

		AppLogger.info("App Name = [" + System.getProperty("app.name") + "]");

		// A non-blank app.name system property replaces the application name in Utils; this runs
		// before the config files are copied or read and before the macOS application name is set
		// from it.
		if (System.getProperty("app.name") != null) {
			if (!System.getProperty("app.name").isBlank()) {
				Utils.setAPPName(System.getProperty("app.name"));
				AppLogger.info("Overriden APPName : " + Utils.getAPPName());
			}
		}
		// Copy failures are logged inside and do not stop startup; later loading reads whatever
		// files the app folder then holds.
		CopyConfigFilesToOSAppFolder();

		// Using File.getCanonicalPath()
		try {
			File currentDirectory = new File(new File(".").getAbsolutePath());
			AppLogger.info("getCanonicalPath :" + currentDirectory.getCanonicalPath());
			AppLogger.info("getAbsolutePath :" + currentDirectory.getAbsolutePath());
		} catch (Exception e) {
			AppLogger.error(e);
		}

		// Using Path.toAbsolutePath()
		Path currentRelativePath = Paths.get("");
		String currentAbsolutePath = currentRelativePath.toAbsolutePath().toString();
		AppLogger.info("Current absolute path is: " + currentAbsolutePath);

		// getCurrentJarPath returns null on failure, and the exception from calling toString on it
		// is caught here so logging does not abort startup.
		try {
			AppLogger.info("jarPath : " + getCurrentJarPath().toString());
		} catch (Exception e) {
			AppLogger.error(e);
		}

		String workingDir = System.getProperty("user.dir");
		AppLogger.info("Current Working Directory: " + workingDir);

		// appProperties stays null if app.properties is missing or unreadable; the remote
		// configuration lookup and the DefaultSiteLocation override both check for that.
		try {
			appProperties = getLocalAppProperties();
		} catch (FileNotFoundException e) {
			AppLogger.error(e);
		} catch (IOException e) {
			AppLogger.error(e);
		}
		
		if (SystemInfo.isMacOS) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.application.name", Utils.getAPPName());
			System.setProperty("apple.awt.application.appearance", "system");
		}
		if (SystemInfo.isLinux) {
			// make JFrames look good on Linux (called "Client Side Decorations")
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
		FlatMacLightLaf.setup();

		// Everything below runs later on the event dispatch thread, after ShowWindows has
		// returned; appProperties and the error list are already set by then.
		SwingUtilities.invokeLater(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				AppLogger.info("Begin Swing Run ");
				JFrame frame = new JFrame("SmartPay Print Client");

				// Window.setMinimumSize enlarges the frame to 600 by 380 at once, so the centering
				// below uses that size: on a 1920 by 1080 screen x = (1920 - 600) / 2 = 660 and y
				// = (1080 - 380) / 2 = 350.
				frame.setMinimumSize(new Dimension(600, 380));
				// Undecorated means no title bar or native close button; the window listener below
				// still handles close requests sent by the system.
				frame.setUndecorated(true);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setAlwaysOnTop(true);

				Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
				int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
				int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
				frame.setLocation(x, y);

				// Prefers background.png from the app folder, with BackgroundImagePanel falling
				// back to the bundled resource; if reading fails the frame keeps its default
				// content pane and the form is added without a background.
				try {
					File backgroundImageFile = Utils.GetAppFolderFile(BGIMAGE_FILENAME).toFile();
					
					BackgroundImagePanel backgroundPanel = new BackgroundImagePanel(backgroundImageFile.getAbsolutePath());

					backgroundPanel.setLayout(new FlowLayout());

					backgroundPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));

					frame.setContentPane(backgroundPanel);

				} catch (IOException e1) {
					AppLogger.error(e1);
				}

				// A new premultiplied ARGB image has all pixels zero, i.e. fully transparent, so
				// the frame shows a blank icon instead of the default one.
				frame.setIconImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE));

				JPanel panel = new JPanel();
				// Components fill cells left to right; one added with span, grow takes the rest of
				// its row, so each label shares a row with the field added after it, and hidemode
				// 3 gives hidden components no space.
				panel.setLayout(new MigLayout("insets dialog,hidemode 3", "[grow,fill]", "[grow,fill]"));
				// The 70-pixel top margin and transparency let the background image show above and
				// behind the form.
				panel.setBorder(new EmptyBorder(70, 0, 0, 0));
				panel.setOpaque(false);

				JLabel nameLabel = new JLabel("Document Name:");
				panel.add(nameLabel);
				
				String docName = metaData.get("documentName");
				AppLogger.info("Document Name: [{0}]", docName);
				// A non-editable, unfocusable, borderless wrapping text area acts as a multi-line
				// label, so a long document name wraps at word boundaries within its 300-pixel
				// maximum width.
				JTextArea DocNameLabel = new JTextArea(docName);  
				DocNameLabel.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
				DocNameLabel.setEditable(false);
				DocNameLabel.setLineWrap(true);
				DocNameLabel.setWrapStyleWord(true);
				DocNameLabel.setOpaque(false);
				DocNameLabel.setBorder(null);
				DocNameLabel.getCaret().setVisible(false);
				DocNameLabel.setFocusable(false);
				panel.add(DocNameLabel, "span, grow");

				JLabel consoleLabel = new JLabel("Console:");
				panel.add(consoleLabel);

				// Index 0 is a placeholder and real consoles follow it, which is why submit treats
				// index 0 as no selection and subtracts one to reach webServices.
				JComboBox<String> consoleComboBox = new JComboBox<>();
				consoleComboBox.addItem("Select SmartPay Console ...");
				panel.add(consoleComboBox, "span, grow");

				JLabel userIdLabel = new JLabel("UserID:");
				panel.add(userIdLabel);

				JTextField userIdField = new JTextField();
				panel.add(userIdField, "span, grow");

				JLabel passwordLabel = new JLabel("Password:");
				panel.add(passwordLabel);

				JPasswordField passwordField = new JPasswordField();
				panel.add(passwordField, "span, grow");

				JSeparator separator = new JSeparator();
				separator.setOrientation(SwingConstants.HORIZONTAL);
				panel.add(separator, "span, grow");

				JLabel empty = new JLabel("");
				panel.add(empty);

				JButton submitButton = new JButton("Submit");
				panel.add(submitButton);

				JButton cancelButton = new JButton("Cancel");
				panel.add(cancelButton, "span, grow");

				// Red message area shared with the workers through gConfigMsgLabel; it first shows
				// the configuration message and later any load errors or submit failures.
				JTextArea ConfigMsgLabel = new JTextArea("");
				ConfigMsgLabel.setForeground(new Color(255, 0, 0));
				ConfigMsgLabel.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
				ConfigMsgLabel.setEditable(false);
				ConfigMsgLabel.setLineWrap(true);
				ConfigMsgLabel.setWrapStyleWord(true);
				ConfigMsgLabel.setOpaque(false);
				ConfigMsgLabel.setBorder(null);
				ConfigMsgLabel.getCaret().setVisible(false);
				ConfigMsgLabel.setFocusable(false);
				panel.add(ConfigMsgLabel, "span, grow");

				gConfigMsgLabel = ConfigMsgLabel;

				// The configured consoles are loaded first and the runtime test console is
				// appended after them, keeping combo and list order aligned.
				LoadConsoleOptionsAndMsg(frame, consoleComboBox, ConfigMsgLabel);
				AddRuntimeTestConsole(consoleComboBox);

				// Selection order: the local configuration's default site is selected during
				// console loading, then a non-blank DefaultSiteLocation from app.properties
				// overrides it when a console has exactly that name.
				if (appProperties != null) {
					String defaultSiteLocation = appProperties.getProperty("DefaultSiteLocation", "");
					if (!defaultSiteLocation.isBlank()) {
						selectItemByName(consoleComboBox, defaultSiteLocation);
					}
				}
				
				AppLogger.info("FileName before rename = " + dataFile.getName());
				
                // Gives the job file the cleaned, shortened document name (limit argument 20) in
                // the same folder; resolveSibling keeps it beside the original so deleting
                // uploadFile's parent still removes it, and REPLACE_EXISTING overwrites any
                // sibling with that name.
                try {
                    // Rename the file
                	String sanitizeDocName = Utils.cleanFileName(docName); 
                	
                	sanitizeDocName = Utils.TruncateLongFileName(sanitizeDocName, 20);
                	
                	docNameFilePath = dataFile.toPath().resolveSibling(sanitizeDocName);
                    Files.move(dataFile.toPath(), docNameFilePath, StandardCopyOption.REPLACE_EXISTING);
                    // The form shows the sanitized name, while the raw documentName from metaData
                    // is what the LPD worker receives as the job name.
                    DocNameLabel.setText(sanitizeDocName);
                    
                    AppLogger.info("File renamed successfully from [" + dataFile.toPath().getFileName() + "] to [" + docNameFilePath.getFileName() + "]");
                } catch (Exception e) {
                	// A failed rename is reported through loadAppErrorMsg, shown in the message
                	// area once the form is complete.
                	var errMsg = "Failed to rename file [" + dataFile.toPath().getFileName() + "] : " + e.getMessage();
                	loadAppErrorMsg.add(ErrorMessages.FileProcessFail); 
                	AppLogger.error(errMsg);
                }
				

				// Disables every panel component while inputs are checked and a worker starts;
				// here they are re-enabled only after validation errors and after exceptions
				// raised before a worker starts.
				submitButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						AppLogger.info("Clicked submit.");

						for (Component comp : panel.getComponents()) {
				            comp.setEnabled(false);
				        }
						
						List<String> errorMessages = new ArrayList<>();

						// All three checks run so one dialog lists every problem; an unselected
						// console and an empty password, for example, give two lines joined by a
						// newline.
						int consoleIndex = consoleComboBox.getSelectedIndex();
						if (consoleIndex == 0) {
							errorMessages.add("Please select a console.");
						}
						String selectedConsole = String.valueOf(consoleComboBox.getSelectedItem());

						// Validate UserID
						String userID = userIdField.getText();
						if (userID.isEmpty()) {
							errorMessages.add("Please fill in UserID.");
						}
						AppLogger.info("User ID: [{0}]", userID);

						// Validate Password
						char[] passwordChars = passwordField.getPassword();
						if (passwordChars.length == 0) {
							errorMessages.add("Please fill in Password.");
						}

						if (!errorMessages.isEmpty()) {
							String message = String.join("\n", errorMessages);
							AppLogger.info("Input validation message.\n{0}", message);
							JOptionPane.showMessageDialog(frame, message, "Validation Error", JOptionPane.ERROR_MESSAGE);
							for (Component comp : panel.getComponents()) {
					            comp.setEnabled(true);
					        }

						} else {
							try {
								// Skips the placeholder: combo index 2 selects webServices.get(1),
								// the second console.
								WebServiceConfig ws = webServices.get(consoleIndex - 1);
								AppLogger.info("Selected console [{0}] [{1}] [{2}]", ws.getName(), ws.getUrl(), ws.getEndPoint());

								// The password leaves the char array here because the spool file
								// insertion and both workers take a String.
								String password = new String(passwordChars);

								String lpdHost = ws.getLpdHost();
								
									// An empty LPD host sends the job over HTTP to the console URL
									// plus endpoint with the credentials and the type txt;
									// otherwise the credentials go into a spool file copy that is
									// sent to the LPD host.
									if (lpdHost.isEmpty()) {
										AppLogger.info("Begin Request Web Service End Point : [{0}]", ws.getUrlWithEndpoint());
										String requestURL = ws.getUrlWithEndpoint();
										PrintClientFileUploadWorker uploader = new PrintClientFileUploadWorker(requestURL, userID, password,
												"txt", docNameFilePath.toFile());
										// The worker receives the shared logger, frame and message
										// area, and execute is called only after all three are
										// set.
										uploader.logger = logger;
										uploader.frame = frame;
										uploader.gConfigMsgLabel = gConfigMsgLabel;
										uploader.execute();
									}else {
										// spool file for the LPD host carries the credentials
										var newPath = Utils.InsertUserPWToSpoolFile(
												docNameFilePath.toFile(), userID, password);
										
										LpdRequestWorker uploader = new LpdRequestWorker(lpdHost, newPath,
												docName);
										uploader.logger = logger;
										uploader.frame = frame;
										uploader.gConfigMsgLabel = gConfigMsgLabel;
										uploader.execute();
									}
								

							} catch (IOException e1) {
								// An IOException while preparing either worker, such as from the
								// spool file insertion, shows a conversion error in the message
								// area and a dialog and re-enables the form.
								var message = "Failed to convert print file.";
								SetMsgConfigMsgLabel(message);
								AppLogger.error("Convert file content exception", e1);
								JOptionPane.showMessageDialog(frame, message, "Conversion Error", JOptionPane.ERROR_MESSAGE);
								for (Component comp : panel.getComponents()) {
						            comp.setEnabled(true);
						        }	
							} catch (Exception ex) {
								// Any other exception gets the generic job submit message, in the
								// message area and in a dialog, and the form is re-enabled.
								var message = ErrorMessages.JobSubmitFail;
								SetMsgConfigMsgLabel(message);
								AppLogger.error("Error", ex);
								JOptionPane.showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
								for (Component comp : panel.getComponents()) {
						            comp.setEnabled(true);
						        }	
							}
						}
					}
				});

				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						AppLogger.info("Clicked cancel.");
						// Close the dialog
						
						try {
							// FileUtils.forceDelete removes the job's temporary folder with its
							// contents, including the renamed job file; a failed delete is only
							// logged and the window closes anyway.
							File printFileDir = uploadFile.getParentFile();
							FileUtils.forceDelete(printFileDir);
							AppLogger.info("Deleted Print File :" + printFileDir.toString());
						} catch (IOException ioe) {
							AppLogger.info("Deleted Print File Failed :" + ioe.getMessage());
						}
						
						frame.dispose();
						AppLogger.info("Close SmartPay Print Client.");
					}
				});

				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						// With EXIT_ON_CLOSE the frame runs this listener before its default close
						// action, so the job folder is deleted before the application exits.
						AppLogger.info("Clicked X.");
						try {
							File printFileDir = uploadFile.getParentFile();
							FileUtils.forceDelete(printFileDir);
							AppLogger.info("Deleted Print File :" + printFileDir.toString());
						} catch (IOException ioe) {
							AppLogger.info("Deleted Print File Failed :" + ioe.getMessage());
						}
						
						frame.dispose();
						AppLogger.info("Close SmartPay Print Client.");
					}
				});

				// Runs after the rename step so its failure is included; this text replaces the
				// configuration message set during console loading.
				if (loadAppErrorMsg.size() > 0) {
					SetMsgConfigMsgLabel(String.join("\n", loadAppErrorMsg));
				}

				var dispVersion = Utils.GetVersionDisplay();
				// Version text sits last in the form, with a 50-pixel gap above it.
				JLabel dispVerLabel = new JLabel(dispVersion);
				dispVerLabel.setBorder(new EmptyBorder(50, 0, 0, 0));
				panel.add(dispVerLabel);
				
				frame.add(panel);

				// pack sizes the frame to its content, never below the 600 by 380 minimum.
				frame.pack();

				frame.setVisible(true);

				AppLogger.info("open!");
			}
		});
	}

	/**
	 * Restores the frame to normal state, centers it, switches closing to hide, keeps it on top
	 * and shows it, then on macOS makes three stronger attempts. Any exception from the macOS
	 * branch falls back to toFront, repaint and requestFocus, and toFront and requestFocus run
	 * again at the end in every case.
	 */
	private void BringWindowToFront(JFrame frame) {
		AppLogger.info("Begin BringWindowToFront");

		frame.setExtendedState(JFrame.NORMAL);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.setAlwaysOnTop(true);
		frame.setVisible(true);

		try {

			// Only the operating system name decides whether the macOS attempts run; elsewhere
			// only the common toFront and requestFocus calls apply.
			if (System.getProperty("os.name").toLowerCase().contains("mac")) {

				AppLogger.info("BringWindowToFront : Method 1");
				// Method 1: Use Desktop Class
				Desktop.getDesktop().requestForeground(true);

				// Method 2: Use macOS specific API if available
				AppLogger.info("BringWindowToFront : Method 2");
				try {
					// Looked up by reflection so there is no compile-time dependency on
					// com.apple.eawt; if the class or method is missing, the exception is logged
					// and the next attempt still runs.
					Class<?> appClass = Class.forName("com.apple.eawt.Application");
					Object app = appClass.getMethod("getApplication").invoke(null);
					appClass.getMethod("requestForeground", boolean.class).invoke(app, true);

				} catch (Exception e) {
					AppLogger.info("BringWindowToFront : Method 2 error " + e.getMessage());
				}

				AppLogger.info("BringWindowToFront : Method 3");
				// Runs on its own thread so the 500 ms wait does not block the caller; a frame at
				// 660, 350 sized 600 by 380 gets the simulated left click at 960, 540.
				new Thread(() -> {
					try {
						AppLogger.info("BringWindowToFront : Robot Thread 1");
						Thread.sleep(500);
						// Use java.awt.Robot to simulate a click in the window
						Robot robot = new Robot();
						robot.mouseMove(frame.getX() + frame.getWidth() / 2, frame.getY() + frame.getHeight() / 2);
						robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
						robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
						AppLogger.info("click loc: {0}, {1}", frame.getX() + frame.getWidth() / 2,
								frame.getY() + frame.getHeight() / 2);
					} catch (Exception e) {
						AppLogger.info("BringWindowToFront : robot thread error " + e.getMessage());
					}
				}).start();
			}
		} catch (Exception e) {
			frame.toFront();
			frame.repaint();
			frame.requestFocus();
		}

		// Force the window to the front and give it focus
		frame.toFront();
		frame.requestFocus();

		AppLogger.info("End BringWindowToFront");
	}

	/**
	 * Shows and centers the frame on the event thread, then retries bringing it forward with a
	 * Swing timer whose delay grows from 100 ms by 100 ms per tick.
	 */
	private void RefocusWindowOnTimer(JFrame frame) {

		SwingUtilities.invokeLater(() -> {
			AppLogger.info("RefocusWindowOnTimer : Begin");
			frame.pack();
			frame.setExtendedState(JFrame.NORMAL);
			frame.setLocationRelativeTo(null);
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			frame.setAlwaysOnTop(true);
			frame.setVisible(true);

			// Create a timer to ensure window gets focus after a delay
			Timer focusTimer = new Timer(100, e -> {
				// A tick that finds the frame hidden does nothing, leaving the delay unchanged and
				// the timer running.
				if (frame.isVisible()) {
					AppLogger.info("RefocusWindowOnTimer : frame visible");
					try {
						frame.toFront();
						frame.requestFocus();

						AppLogger.info("RefocusWindowOnTimer : 22");

						if (System.getProperty("os.name").toLowerCase().contains("mac")) {
							Desktop.getDesktop().requestForeground(true);
							AppLogger.info("requestForeground : true");
						}

						AppLogger.info("RefocusWindowOnTimer : 33");

						// Delays run 100, 200, 300, 400, 500 ms and the tick that finds 500 stops
						// the timer, so a visible frame is brought forward five times over about
						// 1.5 seconds.
						Timer timer = (Timer) e.getSource();
						if (timer.getDelay() >= 500) {
							timer.stop();
						} else {
							timer.setDelay(timer.getDelay() + 100);
						}
					} catch (Exception ex) {
					}
				}
			});
			focusTimer.start();
		});
	}

	/**
	 * Remote settings take effect by being written into configuration.json first; the list and
	 * message are then always read from that local file, either the new one after a successful
	 * overwrite or the existing one otherwise.
	 */
	private void LoadConsoleOptionsAndMsg(JFrame frame, JComboBox<String> updConsoleComboBox, JTextArea updConfigMsgLabel) {
		String remoteConfigContent = GetRemoteConfigJsonContent();

		// An empty string, returned when no URL is configured or the fetch fails, skips the
		// overwrite.
		if (!remoteConfigContent.trim().isEmpty()) {
			// if Remote has options overwrite Local Options.
			OverwriteRemoteOptionsToLocal(remoteConfigContent);
		}

		LoadConsoleOptionsAndMsg_Local(frame, updConsoleComboBox, updConfigMsgLabel);
	}

	/**
	 * Returns the body at GlobalConfigurationURL, or an empty string when app.properties was not
	 * loaded, lacks that key, or the read throws; a read failure also records the remote
	 * configuration message.
	 */
	private String GetRemoteConfigJsonContent() {
		// Download Remote Setting
		String remoteJsonContent = "";

		if (appProperties != null) {
			if (appProperties.getProperty("GlobalConfigurationURL") != null) {
				AppLogger.info("GlobalConfigurationURL : " + appProperties.getProperty("GlobalConfigurationURL"));

				try {
					remoteJsonContent = readUrlContentWithTimeouts(appProperties.getProperty("GlobalConfigurationURL"));
					AppLogger.info("remoteJson :\n" + remoteJsonContent);
				} catch (IOException e) {
					loadAppErrorMsg.add(ErrorMessages.RetrieveRemoteConfigFail);
					AppLogger.error(e);
				}

			}
		}

		return remoteJsonContent;
	}

	/**
	 * Parses the remote JSON, turns each server entry into a console with only its name and URL
	 * set, and writes those consoles with the remote message as pretty-printed JSON over
	 * configuration.json in the app folder.
	 */
	private void OverwriteRemoteOptionsToLocal(String remoteJSONContent) {
		AppLogger.info("Begin Overwriting Remote Options to Local");
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			objectMapper.configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true);
			RemoteConfiguration config = objectMapper.readValue(remoteJSONContent, RemoteConfiguration.class);

			List<String> serverList = config.getServers();
			List<WebServiceConfig> wsConfigList = serverList.stream().map((String s) -> {
				String[] parts = s.split("\\|");
				WebServiceConfig webServiceConfig = new WebServiceConfig();
				webServiceConfig.setName(parts[0]);
				webServiceConfig.setUrl(parts[1]);
				return webServiceConfig;
			}).collect(Collectors.toList());

			// convert RemoteConfiguration to Configuration (remove Servers Property)
			// then write to File "configuration.json"
			Configuration localConfig = new Configuration();
			localConfig.setWebServiceConfigs(wsConfigList);
			localConfig.setMessage(config.getMessage());

			ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			String json = ow.writeValueAsString(localConfig);

			// overwrite to "configuration.json"
			Files.writeString(Utils.GetAppFolderFile(CONFIGURATION_FILENAME), json);

		} catch (JsonMappingException e) {
			// JsonMappingException extends JsonProcessingException, which extends IOException, so
			// the subclass clauses must come first to compile; every branch logs and records the
			// same load failure.
			AppLogger.error(e.getMessage());
			loadAppErrorMsg.add(ErrorMessages.LoadConfigFail);
		} catch (JsonProcessingException e) {
			AppLogger.error(e.getMessage());
			loadAppErrorMsg.add(ErrorMessages.LoadConfigFail);
		} catch (IOException | ArrayIndexOutOfBoundsException e) { // or a server entry without "|"
			AppLogger.error(e.getMessage());
			loadAppErrorMsg.add(ErrorMessages.LoadConfigFail);
		}

		AppLogger.info("End Overwriting Remote Options to Local");

	}

	/**
	 * Parses remote JSON like OverwriteRemoteOptionsToLocal but fills the combo box, webServices
	 * and message directly instead of writing a file; on a parse failure nothing is added and the
	 * load failure is recorded.
	 */
	private void LoadConsoleOptionsAndMsg_Remote(JComboBox<String> updConsoleComboBox, JTextArea updConfigMsgLabel, String remoteJSONContent) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// allow trailing comma
			objectMapper.configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true);
			RemoteConfiguration config = objectMapper.readValue(remoteJSONContent, RemoteConfiguration.class);

			List<String> serverList = config.getServers();
			List<WebServiceConfig> wsConfigList = serverList.stream().map((String s) -> {
				String[] parts = s.split("\\|");
				WebServiceConfig webServiceConfig = new WebServiceConfig();
				webServiceConfig.setName(parts[0]);
				webServiceConfig.setUrl(parts[1]);
				return webServiceConfig;
			}).collect(Collectors.toList());

			wsConfigList.forEach(webServiceConfig -> {
				updConsoleComboBox.addItem(webServiceConfig.getName());
			});
			// The list replaces webServices after its names are added, so combo order after the
			// placeholder matches list order.
			webServices = wsConfigList;
			updConfigMsgLabel.setText(config.getMessage());

		} catch (JsonMappingException e) {
			AppLogger.error(e.getMessage());
			loadAppErrorMsg.add(ErrorMessages.LoadConfigFail);
		} catch (JsonProcessingException | ArrayIndexOutOfBoundsException e) { // or a server entry without "|"
			AppLogger.error(e.getMessage());
			loadAppErrorMsg.add(ErrorMessages.LoadConfigFail);
		}

		// Logged whether or not parsing succeeded.
		AppLogger.info("Loaded Options from ***Remote*** Setting");
	}

	/**
	 * Replaces webServices, configMessage and defaultSiteLoc from configuration.json; if reading
	 * fails they keep their current values, such as the initial empty list and empty strings, and
	 * the failure is recorded.
	 */
	private void LoadConsoleOptionsAndMsg_Local(JFrame frame, JComboBox<String> updConsoleComboBox, JTextArea updConfigMsgLabel) {

		try {
			configuration = getLocalConfigurations();
			webServices = configuration.getWebServiceConfigs();
			configMessage = configuration.getMessage();
			defaultSiteLoc = configuration.getDefaultSiteLocation();
		} catch (IOException e) {
			AppLogger.error("SmartPay web service configuration error.", e);
			loadAppErrorMsg.add(ErrorMessages.LoadConfigFail);
		}

		if (webServices != null) {
			for (WebServiceConfig ws : webServices) {
				updConsoleComboBox.addItem(ws.getName());
			}
		}

		updConfigMsgLabel.setText(configMessage);
		// A null or unmatched default site leaves the placeholder, the first item added, selected.
		selectItemByName(updConsoleComboBox, defaultSiteLoc);

		AppLogger.info("Loaded Options from ***Local*** Setting");
	}

	/**
	 * Reads configuration.json from the app folder, accepting a single trailing comma in arrays
	 * and objects; missing files and JSON errors propagate as the declared exceptions.
	 */
	private Configuration getLocalConfigurations() throws StreamReadException, DatabindException, IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		// allow trailing comma
		objectMapper.configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true);

		File configJson = Utils.GetAppFolderFile(CONFIGURATION_FILENAME).toFile();
		AppLogger.info("configuration.json full path: " + configJson.getAbsolutePath());
		return objectMapper.readValue(configJson, Configuration.class);
	}

	/**
	 * A missing file raises FileNotFoundException from the stream constructor; try-with-resources
	 * closes the stream after loading.
	 */
	private Properties getLocalAppProperties() throws FileNotFoundException, IOException {
		Properties appProps = new Properties();

		File appProp = Utils.GetAppFolderFile(APP_PROPERTIES_FILENAME).toFile();
		try (FileInputStream appPropStream = new FileInputStream(appProp)) {
			appProps.load(appPropStream);
		}

		return appProps;
	}

	/**
	 * The two strings start empty so the message area and default selection still work when no
	 * configuration file could be read.
	 */
	private Configuration configuration = null;
	/**
	 * Null until ShowWindows loads app.properties, and stays null if that load fails.
	 */
	private Properties appProperties = null;
	private String configMessage = "";
	private String defaultSiteLoc = "";

	/**
	 * File names looked up in the app folder and among the bundled resources.
	 */
	public static final String CONFIGURATION_FILENAME = "configuration.json";
	public static final String APP_PROPERTIES_FILENAME = "app.properties";
	public static final String BGIMAGE_FILENAME = "background.png";

	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole UTF-8 body
	 * as one token; an empty body makes next() throw NoSuchElementException, and no timeouts are
	 * set here.
	 */
	public static String readUrlContent(String urlAddress) throws IOException {
		URL url = new URL(urlAddress);
		try (Scanner scanner = new Scanner(url.openStream(), StandardCharsets.UTF_8)) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	/**
	 * Allows 5 s to connect and 10 s per read, copying the body in 4 KB chunks; HttpURLConnection
	 * throws from getInputStream for an HTTP status of 400 or above, so only successful responses
	 * return text.
	 */
	public static String readUrlContentWithTimeouts(String urlAddress) throws IOException {
		URL url = new URL(urlAddress);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);

		String outString = "";

		try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);

			}

			// ByteArrayOutputStream.toString() decodes with the platform default charset, whereas
			// readUrlContent decodes as UTF-8.
			outString = out.toString();

		} catch (SocketTimeoutException e) {
			// Timeouts are logged here before being rethrown; other IOExceptions reach the caller
			// unlogged.
			AppLogger.error(e.getMessage());
			throw e;
		}

		return outString;
	}

	/**
	 * Builds a comma-separated summary from job metadata; only the exact string true turns color,
	 * duplex or collate on, so a missing key gives the off wording.
	 */
	private String getPrintInfoDisplay(Map<String, String> metaData) {

		List<String> displayTexts = new ArrayList<>();

		String isColor = metaData.get("isColor");
		if ("true".equals(isColor)) {
			displayTexts.add("Color");
		} else {
			displayTexts.add("Black & White");
		}

		String isDuplex = metaData.get("isDuplex");
		if ("true".equals(isDuplex)) {
			displayTexts.add("Duplex");
		} else {
			displayTexts.add("Simplex");
		}

		String paperSize = metaData.get("paperSize");
		if (paperSize != null) {
			displayTexts.add(paperSize);
		}

		String totalPages = metaData.get("totalPages");
		if (totalPages != null) {
			displayTexts.add(totalPages + " Pages");
		}

		String isCollate = metaData.get("isCollate");
		String qty = metaData.get("qty");
		String copies = metaData.get("copies");
		// Collated jobs show qty, others copies: isColor true, paperSize A4, totalPages 3,
		// isCollate true and qty 2 give "Color, Simplex, A4, 3 Pages, 2 copies", and a missing
		// count prints as null.
		if ("true".equals(isCollate)) {
			displayTexts.add(qty + " copies");
		} else {
			displayTexts.add(copies + " copies");
		}

		return String.join(", ", displayTexts);
	}

	/**
	 * Adds a console from the Console and URL system properties, both non-blank, to webServices
	 * and the combo box together so index alignment holds; only its name and URL are set.
	 */
	private void AddRuntimeTestConsole(JComboBox<String> consoleComboBox) {

		String Console = System.getProperty("Console", "");
		String Console_URL = System.getProperty("URL", "");
		if (Console.isBlank() || Console_URL.isBlank()) {
			return;
		}
		AppLogger.info("Console :" + Console + " , Console_URL :" + Console_URL);
		WebServiceConfig webServiceConfig = new WebServiceConfig();
		webServiceConfig.setName(Console);
		webServiceConfig.setUrl(Console_URL);
		webServices.add(webServiceConfig);

		consoleComboBox.addItem(webServiceConfig.getName());

	}

	/**
	 * Reads the whole file into memory and returns standard Base64, four characters per three
	 * bytes, so a 3 MB file becomes about 4 MB of text.
	 */
	private String convertFileContent(File dataFile) throws IOException {
		byte[] fileBytes = Files.readAllBytes(dataFile.toPath());
		return Base64.getEncoder().encodeToString(fileBytes);
	}

	/**
	 * Selects the first item equal to the name, case-sensitive; with no match the selection stays,
	 * and a null name never matches.
	 */
	public static void selectItemByName(JComboBox<String> comboBox, String nameToSelect) {
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			if (comboBox.getItemAt(i).equals(nameToSelect)) {
				comboBox.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Non-static inner panel that paints one image over its whole area; construction throws
	 * IOException when the image cannot be read.
	 */
	public class BackgroundImagePanel extends JPanel {

		private static final long serialVersionUID = 940785221455910549L;
		private Image backgroundImage;

		public BackgroundImagePanel(String bgImgFilePath) throws IOException {
			super();
			SetBackgroundImage(bgImgFilePath);
		}

		/**
		 * Uses the given file when it exists, else the bundled background.png; ImageIO.read
		 * returns null for an existing file it cannot decode.
		 */
		public void SetBackgroundImage(String bgImgFilePath) throws IOException {
			File bgImgFile = new File(bgImgFilePath);

			if (bgImgFile.exists()) {
				backgroundImage = ImageIO.read(bgImgFile);
			} else {
				SetDefaultBackgroundImage();
			}
		}

		public void SetDefaultBackgroundImage() throws IOException {
			URL imgURL = Utils.GetResourceFile(BGIMAGE_FILENAME);
			backgroundImage = ImageIO.read(imgURL);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			// Drawn after the default painting and scaled to the current width and height, so the
			// image stretches with the frame instead of keeping its aspect ratio.
			g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
		}
	}

	/**
	 * Copies the bundled configuration.json and app.properties into the per-user app folder
	 * through Utils; each resource URL is converted to a file system Path, and any failure is
	 * logged once and startup continues.
	 */
	private void CopyConfigFilesToOSAppFolder() {
		try {

			URL conFileURL = Utils.GetResourceFile(CONFIGURATION_FILENAME);
			URL appPropURL = Utils.GetResourceFile(APP_PROPERTIES_FILENAME);

			Path appFolderConfig = Utils.CopyResourceToOSAppFolder(Path.of(conFileURL.toURI()));
			AppLogger.info("appFolderConfig :" + appFolderConfig);

			Path appFolderAppProp = Utils.CopyResourceToOSAppFolder(Path.of(appPropURL.toURI()));
			AppLogger.info("appFolderAppProp :" + appFolderAppProp);

		} catch (Exception e) {
			AppLogger.error("Error on Config File Initialization : " + e.getMessage());
		}
	}

	/**
	 * Writes the absolute path of the app's configuration directory into AppFolderPath.txt,
	 * resolved against the current working directory; failures are logged with whatever path was
	 * computed.
	 */
	public void WriteAppFolderPathToFile() {
		String content = "";
		try {

			content = Utils.getConfigDirectory(Utils.APPName).toAbsolutePath().toString();
			Path file = Paths.get("AppFolderPath.txt");
			Files.writeString(file, content, StandardCharsets.UTF_8);
			AppLogger.info("Content successfully written to the file. Content " + content);

		} catch (IOException e) {
			AppLogger.error("WriteAppFolderPathToFile : " + e.getMessage() + "\nContent : " + content);
		}
	}

}

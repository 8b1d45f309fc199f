/*
 * Pseudo-localizes resource files from the command line. main reads the leading -h, --version and
 * -v flags, sets up logging, and passes the remaining arguments to cmdPseudoLocalizer. That method
 * parses input, output and options, runs a remote version check, and then does one of two things:
 * it pseudo-localizes a single --text string into pseudo.out, or it collects files with
 * findMySource and hands each one to a PseudoLocalizer chosen by file extension. Options are set
 * as static state on Translator during parsing, so they are in place before any file is processed.
 * A version check started by -u can open a Swing prompt that links to the download address.
 */
package com.amazon.kinloc;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

public class Main {
	/**
	 * Remote key-value source that checkAppVersion reads for the newest version number.
	 */
	public static final String PSEUDO_TRANSLATOR_REMOTE_CONFIG = "https://tools.example/s3files/s3get.cgi/pseudotranslator.txt";
	/**
	 * Download address shown in the log message and in the update prompt.
	 */
	public static final String PSEUDO_TRANSLATOR_URL = "https://tools.example/s3files/s3get.cgi/pseudotranslator.jar";
	/**
	 * One key serves both the local properties and the remote config, so the two versions are read
	 * under the same name.
	 */
	private static final String _versionKey = "Application.version";
	public static Translator translator;
	/**
	 * Replaced on each version check and stays null until checkAppVersion runs.
	 */
	private static RemoteConfig _remoteConfig = null;
	
	public static void main(String[] args) throws Exception {
    	try {
			Verbosity verbosity = Verbosity.NORMAL;
			// Declared outside the loop so that its final value marks where the remaining
			// arguments start.
			int i;
			// Only -h, --version and -v are handled here. The first other argument stops the loop
			// and is passed on with the rest.
			for (i = 0; i < args.length; i++) {
				String opt = args[i];
				if ("-h".equals(opt) || "--help".equals(opt)) {
					throw new InvalidArgsError();
				}
				else if (opt.startsWith("--version") || opt.startsWith("-version")) {
					version();
					System.exit(1);
				}
				else if ("-v".equals(opt) || "--verbose".equals(opt)) {
					// A second -v is rejected, because verbosity is no longer NORMAL after the
					// first one.
					if (verbosity != Verbosity.NORMAL) {
						throw new InvalidArgsError();
					}
					verbosity = Verbosity.VERBOSE;
				}				
				if (!"-v".equals(opt) && !"--verbose".equals(opt))
					break;
			}
			// Logging is configured before any file work, so later log calls go to the new
			// handlers.
			setupLogging(verbosity);
			// For example, the arguments -v res -o out leave i at 1, so cmdPseudoLocalizer
			// receives res -o out.
			cmdPseudoLocalizer(Arrays.copyOfRange(args, i, args.length));
			return;
		} catch (InvalidArgsError e) {
			// Every InvalidArgsError from parsing, including the one thrown for -h, ends with the
			// usage text and exit status 1.
			usage();
			System.exit(1);
		} 
    }
	
	/**
	 * Check remote config version
	 */
	private static void checkAppVersion(boolean debug, boolean update) throws NumberFormatException, URISyntaxException {
		
		// Any failure in this block, such as a network error or an unparsable number, is swallowed
		// and logged only in debug mode, so the run goes on without a version check.
		try {			
			_remoteConfig = new RemoteConfig(PSEUDO_TRANSLATOR_REMOTE_CONFIG);
			
			// Versions are compared as decimal numbers, so a local 1.2 against a remote 1.3
			// reports an older version.
			double currentAppVersion = Double.parseDouble(PseudoLocalizerProperties.get(_versionKey));
			if (debug) {
				Logger.getLogger(Main.class.getName()).log(Level.INFO, "Pseudo Translator Version: " + currentAppVersion);
			}
			double expectedAppVersion = Double.parseDouble(_remoteConfig.getValue(_versionKey));
			if (currentAppVersion < expectedAppVersion)
			{
				if (debug) {
					Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Mismatch on version, expected " + expectedAppVersion
							+ ", actual " + currentAppVersion);					
				}
				Logger.getLogger(Main.class.getName()).log(Level.INFO, "You are using an older version of Pseudo translator." +
						"\nPlease go to " + PSEUDO_TRANSLATOR_URL + "\n" +
						"to download the latest version");
				// Only the -u path asks for the prompt; the check made before a normal run just
				// logs.
				if (update) {
					showUpdateAvailable();
				}
			}
			
		} catch (Exception ex) {
			if (debug) {
				Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Critical error attempting to load the remote config", ex);				
			}
		}
	}
	 
	/**
	 * show pseudotranslator update prompt dialog
	 */
	@SuppressWarnings("serial")
	private static void showUpdateAvailable() throws URISyntaxException
	{
		// A malformed address throws URISyntaxException to the caller before any window is
		// created.
		URI uri = new URI(PSEUDO_TRANSLATOR_URL);

		JFrame frame = new JFrame("Pseudo Translator updater");
		// Closing this prompt window ends the whole program.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);       
		frame.setSize(400, 150);
		Container container = frame.getContentPane();
		container.setLayout(new GridBagLayout());		
		// A borderless, non-opaque button with HTML link styling acts as the clickable link, and
		// its tooltip shows the address.
		JButton button = new JButton();
		
		button.setText("<HTML>"+ "You are using an older version of Pseudo translator.<br>"
				+ "Please click this <FONT color=\"#000099\"><U>link</U></FONT>"
				+ "to download the latest version." 
				+"</HTML>");
		button.setHorizontalAlignment(SwingConstants.CENTER);
		button.setBorderPainted(false);
		button.setOpaque(false);
		button.setBackground(Color.WHITE);
		button.setToolTipText(uri.toString());

		class OpenUrlAction implements ActionListener {
			@Override 
			public void actionPerformed(ActionEvent e) {
				open(uri);
			}
		}
		
		button.addActionListener(new OpenUrlAction());

		Box b = new Box(BoxLayout.Y_AXIS);
		b.add(button);
		container.add(b);		
			
		// The icon is optional; if the resource is missing, the frame keeps its default icon.
		URL url = Main.class.getClassLoader().getResource("icon/kindle.jpg");
		
		if (url != null) {
			ImageIcon imageIcon = new ImageIcon(url);
			frame.setIconImage(imageIcon.getImage());
		}
			
		// Passing null centres the frame on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		frame.setResizable(false);

	}

	/**
	 * Opens the given URI in the default browser, if supported.
	 * 
	 * @param uri
	 */
	private static void open(URI uri)	 
	{
		// Where Desktop is not supported, or browsing throws an IOException, nothing happens and
		// no error is shown.
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (IOException e) { }
		}
	}

	/**
	 * Collects the resource files to pseudolocalize.
	 * 
	 * @param files
	 * @param path
	 * @param recursive
	 * @param fileType
	 * @return
	 */
	public static List<File> findMySource(List<File> files, File path, boolean recursive, String fileType) {
		// A null list starts a new one. The same list is passed down through recursion and
		// returned, so all matches collect in one list.
		if (null == files) {
			files = new LinkedList<File>();
		}
		String fileNamePattern;
		// An empty filter selects the default pattern. Any other filter is made to match anywhere
		// in the absolute path by prefixing (.*) unless it already starts with it, so strings.xml
		// becomes (.*)strings.xml.
		if(fileType == ""){
			fileNamePattern = "(.*)(strings|plurals|arrays)(.xml|.js)$";  //default needed source files
		}else {
			if(!fileType.startsWith("(.*)")){
				fileNamePattern = "(.*)" + fileType;
			}else{
				fileNamePattern = fileType;
			}
		}
		
		// When the path is a file in recursive mode, only names that match the pattern are
		// considered. A file named directly without recursion is judged by its extension alone.
		if (!path.isDirectory()) {
			if(!path.getAbsolutePath().matches(fileNamePattern) && recursive){
				return files;
			}
			String fileName = path.getAbsolutePath();
			// XML files whose path contains dimen, donottranslate-cldr.xml or formats.xml are
			// never collected.
			if(fileName.endsWith(".xml") 
					&& !fileName.contains("dimen") 
					&& !fileName.contains("donottranslate-cldr.xml")
					&& !fileName.contains("formats.xml")
					) {
				if(!recursive) {
					files.add(path);
				} else {
					// In recursive mode an XML file is kept only if its parent folder path ends in
					// values or xml. For example, res/values/strings.xml is kept but
					// res/values-fr/strings.xml is not.
					String folderName = path.getParent();
					Pattern p = Pattern.compile("(values|xml)$");
					Matcher m = p.matcher(folderName);
					if (m.find()) {
						files.add(path);
					}
				}
			} else if(fileName.endsWith("strings.js")){
				if(!recursive){
					files.add(path);
				} else {
					// In recursive mode, strings.js is skipped when its parent path contains
					// locale.
					if(!path.getParent().contains("locale")){
						files.add(path);
					}
				}
				
			} else if(fileName.endsWith(".properties")){
				// .properties and .mi files are taken only without recursion, so a tree search
				// never collects them.
				if(!recursive){
					files.add(path);
				}
			} else if(fileName.endsWith(".mi")){
				if(!recursive){
					files.add(path);						
				}
			}
			
		} else {
			File[] children = path.listFiles();
			// An unreadable folder lists nothing.
			for(File file: children == null ? new File[0] : children) {
				// Recursive mode hands every child, file or folder, back to this method.
				// Non-recursive mode looks only at direct child files that match the pattern and
				// does not enter subfolders.
				if(recursive) {
					findMySource(files, file, true, fileType);
				}else if(!file.isDirectory() && file.getAbsolutePath()
						.matches(fileNamePattern)){
					String fileName = file.getAbsolutePath();
					String folderName = file.getParent();
					if(fileName.endsWith(".xml") 
							&& !fileName.contains("dimen") 
							&& !fileName.contains("donottranslate-cldr.xml")
							&& !fileName.contains("formats.xml")
							) {
						Pattern p = Pattern.compile("(values|xml)$");
						Matcher m = p.matcher(folderName);
						// Because recursive is false on this branch, the folder check always
						// passes, and every matching XML child not excluded by name is kept.
						if (m.find()|| !recursive) {
							files.add(file);
						}
					} else if(fileName.endsWith("strings.js")){
						if(!folderName.contains("locale") || !recursive){
							files.add(file);
						} 
					} else if(fileName.endsWith(".properties")){
						if(!recursive){
							files.add(file);
						}
					} else if(fileName.endsWith(".mi")){
						if(!recursive){
							files.add(file);						
						}
					} 					
				}
			}
		}
		return files;
	}

	/**
	 * pseudo Localizer method
	 * 
	 * @param args
	 * @throws InvalidArgsError
	 * @throws IOException
	 * @throws URISyntaxException 
	 * @throws NumberFormatException 
	 */
	private static void cmdPseudoLocalizer(String[] args) throws InvalidArgsError, IOException, NumberFormatException, URISyntaxException {
		boolean recursive = false;
		boolean debug = false;
		boolean checkTimeStamp = false;	
		boolean singleString = false;
		String inputPath = "";
		String outputPath = "";
		String fileType = "";	
		String text = "";
		String id = "";	

		for (int i = 0; i < args.length; i++) {
			String opt = args[i];
			//allow the command starts with input or output folder only if -i/-o is not set before
			if(("".equals(inputPath) && "".equals(outputPath)) ){ 
				//detect folder path
				if (new File(args[i]).isDirectory()) {
					inputPath = args[i].replaceAll("^\"|\"$", "");//trim quote if contains such characters
					// A bare folder argument searches recursively, and a bare file does not.
					recursive = true;
					continue;
				} else if (new File(args[i]).isFile()) {
					inputPath = args[i].replaceAll("^\"|\"$", "");
					recursive = false;
					continue;
				}
			}else {
				// Once an input or output is set, any later argument naming an existing file or
				// folder is rejected, so such paths must follow -i or -o.
				if (new File(args[i]).isDirectory() || new File(args[i]).isFile()) {
					throw new InvalidArgsError();
				}
			}		
			// A non-option argument that is not an existing path ends parsing when an input is
			// already set and is an error otherwise. Arguments after it are ignored.
			if(!opt.startsWith("-")) {
				if ("".equals(inputPath)) {					
					throw new InvalidArgsError();					
				} 				
				break;
			} else if (opt.equals("-i") || opt.equals("--inputPath")) {
				// Each option that takes a value fails when it is the last argument, and it skips
				// past its value by moving i onto it.
				int i1 = i + 1;
				if (i == args.length-1) {
					throw new InvalidArgsError();
				} else {
					inputPath = args[i1].replaceAll("^\"|\"$", "");
					// -i requires an existing path, while -o accepts any path.
					if (new File(inputPath).isDirectory() || new File(inputPath).isFile()) {
						i = i1;
						continue;
					} else {
						throw new InvalidArgsError();
					}
				}				
			} else if (opt.equals("-o") || opt.equals("--outputPath")) {
				int i1 = i + 1;
				if (i == args.length-1) {
					throw new InvalidArgsError();
				} else {
					outputPath = args[i1].replaceAll("^\"|\"$", "");
					i = i1;
				}
			} else if (opt.equals("-e") || opt.equals("--expandThreshold")) {
				int i1 = i + 1;
				if (i == args.length-1) {
					throw new InvalidArgsError();
				} else {
					// A non-numeric value throws NumberFormatException, which main does not turn
					// into the usage text.
					Translator.setExpansionThreshold(Integer.parseInt(args[i1]));
					i = i1;
				}				
			} else if (opt.equals("--id")) {
				int i1 = i + 1;
				if (i == args.length-1) {
					throw new InvalidArgsError();
				} else {
					id = args[i1];
					i = i1;
				}				
			} else if (opt.equals("--text")) {
				int i1 = i + 1;
				if (i == args.length-1) {
					throw new InvalidArgsError();
				} else {
					text = args[i1];
					singleString = true;
					i = i1;
				}			
			}else if (opt.equals("-f") || opt.equals("--fileType")){
				int i1 = i+1;
				if (i == args.length-1) {
					throw new InvalidArgsError();
				} else {
					fileType = args[i1];
					i = i1;
				}	
				
			} else if ("-d".equals(opt) || "--debug".equals(opt)) {
				debug = true;
			} else if ("--checkTimeStamp".equals(opt)) {
				checkTimeStamp = true;
			} else if ("-r".equals(opt) || "--recursive".equals(opt)) {
				recursive = true;
			} else if ("-u".equals(opt) || "--update".equals(opt)) {
				// -u only checks the version, with the update prompt allowed, and skips all
				// localizing. Of the other flags, only a -d given before it has any effect.
				checkAppVersion(debug, true);
				return;
			} else if ("--override".equals(opt)) {
				Translator.useOverrideFile();				
			} else if ("-n".equals(opt) || "--nohashcode".equals(opt)) {
				Translator.disableHashcode();				
			} else {
				throw new InvalidArgsError();
			}
		} // finished parsing parameter
		// version check before the process
		checkAppVersion(debug, false);
		
		if (singleString) {
			String outText = Translator.addPadding(id, Translator.replaceText(text));
			// From here on, System.out writes to pseudo.out in UTF-8 instead of the console.
			System.setOut(new PrintStream("pseudo.out", "UTF-8"));
			System.out.println(outText);
		} else {
			// no input or output given: search the working directory
			if ("".equals(inputPath) && "".equals(outputPath) ) { 
				
				recursive = true;
				inputPath = System.getProperty("user.dir");
			}
			
			// begin search and pseudo localize
			for (File file : findMySource(null, new File(inputPath), recursive, fileType)){
				
				String filePath = file.getAbsolutePath();
				
				//find crossponding pseudolocalizer class by file extension
				PseudoLocalizer pseudoLocalizer = PseudoLocalizerFactory.create(filePath.substring(filePath.lastIndexOf(".") , filePath.length()));			
				//if output pass in
				if ("" != outputPath) {
					
					try {
						if (new File(outputPath).isDirectory()) {
							// The output tree mirrors the input: input /a/res with output /b maps
							// /a/res/values/strings.xml to /b/values/strings.xml, making the
							// folders that are missing. A single input file goes into the folder
							// under its own name.
							File target = new File(inputPath).isFile() ? new File(outputPath, file.getName())
									: Paths.get(outputPath).resolve(Paths.get(inputPath).relativize(file.toPath())).toFile();
							// Missing parent folders are created before setOutFile creates the
							// file.
							target.getParentFile().mkdirs();
							pseudoLocalizer.setOutFile(target);
						} else { 
							// An output path that is not a folder becomes the target for every
							// file found.
							pseudoLocalizer.setOutFile(new File(outputPath));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				
				try {
					// The debug and timestamp flags are set before setInputFile, whose result
					// decides whether run is called.
					pseudoLocalizer.setDebugMode(debug);
					pseudoLocalizer.setCheckTimeStamp(checkTimeStamp);
					if (pseudoLocalizer.setInputFile(file))
						pseudoLocalizer.run();
				} catch (IOException e) {
					e.printStackTrace();
				}	
						
			}
		}

	}

	/**
	 * Signals bad arguments or a help request; main catches it and prints the usage text.
	 */
	static class InvalidArgsError extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private static void version() {
		System.out.println("application.version = " + PseudoLocalizerProperties.get(_versionKey)); //$NON-NLS-1$
	}

	private static void usage() {
		System.out.println("pseduoLocalizer" + " v" + PseudoLocalizerProperties.get(_versionKey)
				+ " - a tool for pseudolocalizing Android apk resource files" + '\n' + '\n'
				+ "Usage: pseudolocalizer [-r|--recursive] COMMAND [...]" + '\n' + '\n' + "COMMANDs are:" + '\n' + '\n'
				+ "    [OPTS] [-i inputPath] [-o outputPath] [-fileType Filter]" + '\n'
				+ "    [OPTS] [fileName] " + '\n' + "    pseudoLocalize file under <folderName> or fileName to <dir>."
				+ '\n' 
				+ "    " + '\n' 
				+ '\n'
				+ "        OPTS:"+ '\n'
				+ '\n'	  
				+ "        --override" + '\n' 
				+ "            Use .override file to replace default setting." + '\n' 
				+ "        -f, --fileType" + '\n' 
				+ "            Filter for customized file type, Ex. (strings.xml|widget-strings.xml)." + '\n' 
				+ "        -r, --recursive" + '\n' 
				+ "            Find resources files recursively from inputfoldrer." + '\n' 
				+ "        -e, --expandThreshold" + '\n' 
				+ "            Threshold for expander. value range from 0~99(percent)." + '\n' 
				+ "        -n, --nohashcode" + '\n' 
				+ "            Add hashcode to pseudo translation for uniqueness." + '\n' 
				+ "        -u, --update" + '\n' 
				+ "            Check whether update is available." + '\n' 
				+ "        --text" + '\n' 
				+ "            Single string to be pseudolocalized. output saved in pseudo.out file." + '\n' 
				+ "        --checkTimeStamp" + '\n' 
				+ "            If outputFile exists and inputFile time stamp is older than outputFile, skip." + '\n' 
				+ "        -d, --debug" + '\n' 
				+ "            pseudoLocalize in debug mode. Check project page for more info." + '\n'
				);
	}

	static private enum Verbosity {
		NORMAL,	VERBOSE, QUIET
	}
	
	private static void setupLogging(Verbosity verbosity) {
		Logger logger = Logger.getLogger("");				

		// Existing root handlers are removed first, so output is not sent to both the old and the
		// new handlers.
		for (Handler handler: logger.getHandlers()) {
			logger.removeHandler(handler);
		}

		if (verbosity == Verbosity.QUIET) {
			return;
		}

		try {
			// The log file is created in the working directory. If it cannot be opened, the error
			// is logged and the console handler is still added.
			FileHandler fhandler = new FileHandler("pseudoLocalizer.log");
			SimpleFormatter sformatter = new SimpleFormatter();
			fhandler.setFormatter(sformatter);
			logger.addHandler(fhandler);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} catch (SecurityException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

		Handler handler = new ConsoleHandler();
		logger.addHandler(handler);
		// Verbose mode lets every level through both the handler and the logger. Normal mode keeps
		// the default levels and prints a one-letter level prefix, for example 'I: New file:
		// out.xml'.
		if (verbosity == Verbosity.VERBOSE) {
			handler.setLevel(Level.ALL);
			logger.setLevel(Level.ALL);			
		} else {			
			handler.setFormatter(new Formatter() {
				public String format(LogRecord record) {
					return record.getLevel().toString().charAt(0) + ": " + record.getMessage() + System.getProperty("line.separator");
				}
			});
		}
	}
	 
	
}

/*
 * Starts the desktop application: it checks the JVM version, picks platform defaults for the
 * engine and web browser, and applies command-line options to public static fields. It then loads
 * the resource bundle, may show a splash screen, and builds the main frame on the Swing event
 * thread. The static fields act as global configuration that other classes read. Options are
 * parsed before the bundle and splash are handled, so --splashScreen off and usage errors take
 * effect first. The resource helpers need bundle, which main sets.
 */
package com.talvitec.gui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.ModelLoadException;
import unnamed.TalvitecFrame;

public class Main {
	public final static String DEFAULT_NEW_SYSTEM = "com/talvitec/resource/default.xml";
	public final static String DEFAULT_OPTIONS = "com/talvitec/resource/options.xml";

	/**
	 * These defaults are overwritten by the platform switch in main and then by any command-line
	 * option.
	 */
	public static String engineName;
	public static int serverPort = 2350;
	public static String serverHost = "localhost";
	public static String enginePath;
	public static String webBrowser;
	public static String currentDir = null;
	public final static String VERSION = "TALVITEC 3.4.10, May 2005";
	public static boolean serverOnly = false;
	public static boolean nativeOnly = false;

	public static float defaultEditorZoom = 1.0f;
	public static float defaultSimulatorZoom = 0.75f;


	public static PsOptions psOpt = new PsOptions();

	public static boolean demo = false;

	public static boolean showSplash = true;


	/**
	 * All four dialogs stay null until start runs on the event thread.
	 */
	public static MessageDialog warning;
	public static ChoiceDialog choiceError;
	public static MessageDialog infoError;
	public static MessageDialog internalError;

	private static TalvitecFrame mainFrame;
	private static SplashScreen splash;

	public static boolean antialias = true;

	/* Ids
	 */
	public static final String imageSuffix	 	= "Image";
	public static final String labelSuffix 		= "Label";
	public static final String actionSuffix 	= "Action";
	public static final String mnemonicSuffix     	= "Mnemonic";
	public static final String tipSuffix 		= "Tip";

	/**
	 * Null until main loads it; calling the resource helpers before then throws
	 * NullPointerException.
	 */
	private static ResourceBundle bundle;

	public static void main(String[] args) {
		/* Check for correct java version */
		String version = System.getProperty("java.version");
		// compareTo compares the strings character by character: "1.3.1" sorts before "1.4", so
		// the program exits, while "1.5.0" sorts after it.
		if (version.compareTo("1.4") < 0) {
		    System.err.println("TALVITEC requires JAVA virtual machine 1.4 or higher! " +
				       "Please upgrade your JAVA installation...");
		    System.exit(1);
		}
		/* Set-up default engine locations */
		String path = installDir();
		String osName = System.getProperty("os.name");
		if (osName.equals("Linux")) {
		    engineName	= "server";
		    enginePath = path + "/bin-Linux/";
		    webBrowser = "netscape";
		} else if (osName.equals("SunOS") || osName.equals("Solaris")) { 
		    engineName	= "server";
		    enginePath = path + "/bin-SunOS/";
		    webBrowser = "netscape";
		} else {
		    engineName	= "server.exe";
		    enginePath = path + "\\bin-Win32\\";
		    // The os.name value chooses the browser: "Windows 95" gives start, "Windows NT" gives
		    // iexplore.exe, and any other name, such as "Windows XP", gives explorer.exe.
		    if (osName.indexOf("95") >= 0)
			webBrowser = "start";
		    else if (osName.indexOf("NT") >= 0)
			webBrowser = "iexplore.exe";
		    else
			webBrowser = "explorer.exe";
		    // If the Windows look and feel cannot be set, the exception is ignored and Swing's
		    // default stays.
		    try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		    } catch (Exception e) { }
		}		    		
		
		final URL fileUrl = parseArgs(args);
		try {
		    bundle = ResourceBundle.getBundle("com.talvitec.resource.talvitec",
							     Locale.getDefault());
		} catch (MissingResourceException e) {
		    System.err.println("com/talvitec/resource/talvitec.properties not found");
		    System.exit(1);
		}

		if (showSplash) { 
			final URL splashURL = getResourceUrl("logoImage");
			ImageIcon splashImage = null;
			if (splashURL != null) 
				splashImage = new ImageIcon(splashURL);

		       // initWait is local, so no other thread can notify it; the wait only pauses the
		       // main thread for about 500 ms while the splash paints.
		       final Object initWait = new Object();
	
		       synchronized (initWait) {
				splash = new SplashScreen(splashImage, VERSION + "."); 
		          	splash.load();
		                splash.setVisible(true);
				try {
					initWait.wait(500L);
				} 
				catch (InterruptedException ie) {
				        	//dont care if interrupted...just show it
				}
		       }
		}
		// Frame and dialog construction is moved to the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
		    public final void run() {
			start(fileUrl);
		    }
		});
	}
	
	/**
	 * Dialogs are created after mainFrame because they use it as their owner. A model that fails
	 * to load is reported, and the frame still opens on the default system.
	 */
	private static void start(URL fileUrl) {
	    currentDir = System.getProperty("user.dir");
	    mainFrame  = new TalvitecFrame();	
	    warning = new MessageDialog(mainFrame,"Warning");
	    choiceError = new ChoiceDialog(mainFrame, "Please Choose");
	    infoError = new MessageDialog(mainFrame,"Error");
	    internalError = new MessageDialog(mainFrame,"Internal Error");


	    try {
		if (fileUrl != null)
		    mainFrame.openSystem(fileUrl);
		else
		    mainFrame.newSystem();
	    } catch (ModelLoadException e) {
	    	infoError.show(e.getMessage());
	    	mainFrame.newSystem();
	    }
	    // pack lays out the components, then setSize replaces the packed size with 800x600.
	    mainFrame.pack();
	    mainFrame.setSize(800, 600);
	    mainFrame.setVisible(true);

	    // splash is null when the splash screen was turned off.
	    if (splash != null) {
		splash.setVisible(false);
		splash.dispose();
	    }
	}

    /**
     * Example: with the class path "/opt/tv/talvitec2k.jar:/lib/x.jar" on Linux, the first entry
     * matches and "/opt/tv" is returned. If no entry matches, the result is ".".
     */
    public final static String installDir() {
	String classPath = System.getProperty("java.class.path");
	// The platform's separator splits the entries, so a Windows drive colon stays in its entry.
	StringTokenizer tokens = new StringTokenizer(classPath, File.pathSeparator);
	
	while (tokens.hasMoreElements()) {
	    String element = tokens.nextToken();
	    // The first class path entry containing "talvitec2k.jar" decides the directory; a jar with
	    // no parent directory yields ".".
	    if (element.indexOf("talvitec2k.jar") >  -1) {
		File file = new File(element);
		String parent = file.getParent();
		if (parent == null)
		    return ".";
		return parent;
	    }
	}
	return ".";
    }

    /**
     * Example: the arguments "--serverPort 4000 -antialias off model.xml" set the port to 4000 and
     * antialias to false, and return a URL for model.xml. A value that starts with '-' is taken as
     * the next option rather than a value.
     */
    private static URL parseArgs(String[] args) {
	int i = 0;
	// Options are consumed while an argument starts with '-'; a lone "-" is an unknown option.
	for(; i<args.length && args[i].startsWith("-"); ) {
	    /* Special improvement:
	     * Allow a single '-' for double '--' */
	    String arg;
	    if (args[i].startsWith("--"))
		arg = args[i].substring(2);
	    else
		arg = args[i].substring(1);

	    /* Get option value if the next arg is not an option */
	    if (++i < args.length && !args[i].startsWith("-"))
		applyOption(arg, args[i++]);
	    else 
		applyOption(arg, null);
	}

	/* Only one model file is allowed after the options */
	if (i+1 < args.length) {
	    System.out.print("Invalid option: ");
	    System.out.println(args[i+1]);
	    printUsage();
	}
	
	if(i<args.length) {
	    try {
			    return  new URL(args[i]);
	    } catch (MalformedURLException e) {
		try {
			return new URL("file:" + args[i]);
		} catch (MalformedURLException e2) {
		    System.err.println(e2.getMessage());
		    System.exit(1);
		}
	    }
	}
	return null;
    }

    /**
     * Always exits with status 1, even for --help, so nothing after a call to it runs.
     */
    private static void printUsage() {
	System.out.println("Usage: talvitec [OPTION] ... [FILE]");
	System.out.println("where FILE is the name of a model file.");
	System.out.println("Legal options are:");
	System.out.println("    --antialias on|off");
	System.out.println("    --engineName <name>");
	System.out.println("    --enginePath <path>"); 
	System.out.println("    --help");
	System.out.println("    --serverPort <no>");
	System.out.println("    --serverHost <name>");
	System.out.println("    --native on|off");
	System.out.println("    --server on|off");
	System.out.println("    --psColors on|off");
	System.exit(1);
    }

    /**
     * Example: on Unix, "/opt/bin" becomes "/opt/bin/", and "/opt/bin/" is returned unchanged.
     */
    private static String withSeparator(String path) {
	String sep = System.getProperty("file.separator");
	if (path.endsWith(sep))
	    return path;
	return path.concat(sep);
    }
    
    private static void usageError(String error) {
	System.out.println(error);
	printUsage();
    }
    
    /**
     * A missing or bad value for antialias, engineName, enginePath, serverPort or serverHost
     * reaches usageError and exits. The null value is never assigned, because printUsage stops the
     * program first.
     */
    private static void applyOption(String option, String value) {
	if (option.equals("antialias")) {
	    if ("on".equals(value))
		antialias = true;
	    else if ("off".equals(value))
		antialias = false;
	    else 
		usageError("Illegval value for -antialias.");
	} else if (option.equals("engineName")) {
	    if (value == null)
		usageError("Missing value for -engineName");
	    engineName = value;
	} else if (option.equals("enginePath")) {
	    if (value == null)
		usageError("Missing value for -enginePath");
	    enginePath = withSeparator(value);
	} else if (option.equals("serverPort")) {
	    if (value == null)
		usageError("Missing value for -serverPort");
	    try {
		serverPort = Integer.parseInt(value);
	    } catch (NumberFormatException e) {
		usageError("Illegal value for -serverPort.");
	    }
	} else if (option.equals("serverHost")) {
	    if (value == null)
		usageError("Missing value for -serverHost");
	    serverHost = value;
	} else if (option.equals("psColors")) {
	    // A missing or unknown value only prints a message and parsing continues.
	    if ("on".equals(value))
		psOpt.colors = true;
	    else if ("off".equals(value))
		psOpt.colors = false;
	    else 
		System.out.println("Illegal value for -psColors.");
	} else if(option .equals("native")){
	    // As with psColors, an unknown value here only prints a message.
	    if ("on".equals(value))
		nativeOnly = true;
	    else if ("off".equals(value))
		nativeOnly = false;	    
	    else 
		System.out.println("Illegal value for -native.");
	} else if(option .equals("server")){
	    if ("on".equals(value))
		serverOnly = true;
	    else if ("off".equals(value))
		serverOnly = false;	    
	    else 
		System.out.println("Illegal value for -server.");
	} else if(option .equals("splashScreen")) {
	    if("on".equals(value))
		showSplash = true;
	    else if ("off".equals(value))
		showSplash = false;
	    else
		System.out.println("Illegal value for -splashScreen.");
	} else if (option.equals("help")) {
	    printUsage();
	} else {
	    usageError("Unknown option:" + option + ".");
	}
    }

    /**
     * Before start runs, mainFrame is null, and JOptionPane then centres the dialog on its default
     * frame.
     */
    public static final void showInfo(String message) {
	JOptionPane.showMessageDialog(mainFrame, message,
			"User Information", JOptionPane.INFORMATION_MESSAGE);
    }


	/**
	 * A missing key gives null instead of an exception, so callers must check the result.
	 */
	public static final String getResourceString(String id) {
	    	String value = null;
		try {
		    value = bundle.getString(id);
		} catch (MissingResourceException e) { }
		return value;
	}

	/**
	 * The bundle value is treated as a class path resource name, as with "logoImage" for the
	 * splash. The result is null if either the key or the resource is missing.
	 */
	public static final URL getResourceUrl(String id) {
		String name = getResourceString(id);
		if (name != null)
		    return ClassLoader.getSystemResource(name);
		return null;
	}

	/**
	 * For id "x", the text comes from key "x.Message" and the title from "x.Title"; either one is
	 * null if its key is missing.
	 */
	public static final void showMessage(JFrame parent, String id, int type) {
		JOptionPane.showMessageDialog(parent, getResourceString(id + ".Message"),
				getResourceString(id + ".Title"), type);
	}

}

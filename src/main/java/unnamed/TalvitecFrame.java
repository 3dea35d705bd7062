/*
 * Builds the main window, which shows a system editor, a simulator and a query verifier as tabs
 * and connects them to a model-checking engine through an EngineConnection. Menus and toolbar
 * buttons share one map of Action objects keyed by command name, and their labels, icons and keys
 * come from resources. Documents are read from .xml, .xta or .ta files into documentHolder. Three
 * version counters are compared against the document's version to decide when to ask about unsaved
 * work, when to resend the model to the engine and when to rerun the engine syntax check. Engine
 * callbacks post their dialogs and status updates with SwingUtilities.invokeLater, so those
 * updates run on the event dispatch thread.
 */
package unnamed;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.gui.simulator.JMSCLog;
import com.talvitec.model.core.TalvitecDocument;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The constructor registers the frame as connection listener and model listener with the engine
 * and the tool manager, so engine events and option changes come back to this class.
 */
public final class TalvitecFrame extends JFrame implements ConnectionListener, ModelListener, Editable {
    
    /* program state */
    private EngineConnection engine;
    /**
     * Gets this frame as listener and the verifier panel; option changes it reports set
     * pendingUpdate through onOptionsChanged.
     */
    private ToolManager toolManager;
    /**
     * True while option changes have not reached the engine. onOptionsChanged and resetEngine set
     * it, and runQuery sends a ConnectionCommand and clears it before starting queries.
     */
    private boolean pendingUpdate = false;
    private SystemEditor systemEditor;
    private SimulatorPanel simulator;
    private QueryPanel verifier;
    private FileChooser openChooser;
    private FileChooser saveChooser;
    private FileChooser importChooser;
    /**
     * Document version at the last successful load or save; confirmDiscardUnsaved asks to save
     * only when this differs from the current version.
     */
    private int savedVersion;
    /**
     * Document version the engine last accepted for simulation and verification. It drops to 0
     * after a load, disconnect, stop or reset, so the next comparison treats the engine copy as
     * stale unless the document version is also 0.
     */
    private int syncedVersion;
    /**
     * Document version that last passed syncVerifier; while it still matches, syncVerifier skips
     * the engine round trip.
     */
    private int verifiedModelVersion;
    /**
     * The verifier panel gets this action through bindCheckButton, and runQuery disables it for
     * the length of a run.
     */
    public ButtonBarTarget modelCheckAction;

    /* GUI elements */
    private JTabbedPane tabs;
    private JToolBar toolBar;
    /**
     * Each index is assigned right after its addTab call in the constructor, so the three values
     * follow insertion order 0, 1 and 2.
     */
    private int editorTabIndex;
    private int simulatorTabIndex;
    private int verifierTabIndex;
    /**
     * Instance initialisers run before the constructor body assigns editorTabIndex, so this takes
     * the int default 0, which is also the position the editor tab gets.
     */
    private int currentTab = editorTabIndex;

    /* holders */
    private Holder documentHolder = new Holder();
    /**
     * Starts as the empty string so that the title observer's String cast and length check work
     * before any file is opened.
     */
    private Holder fileNameHolder = new Holder("");
    private Holder systemHolder = new Holder();
    private Holder modelHolder = new Holder();

    /* help */
    private HelpBroker helpBroker;

    /* application name */
    public static final String appName = Main.demo ? "TALVITEC - Demo Version" : "TALVITEC";

    /* set while the engine is loading a new model */
    private boolean busy = false;

    /* custom listener to handle changes to document node set */
    private EventListener nodeRemovedListener = new EventListener() {
            // The listener is registered on the root element, so it sees removals anywhere below
            // it. Only the removal of the exact node held in systemHolder clears that holder.
            public final void handleEvent(Event event) {
                if (event.getTarget() == systemHolder.value) systemHolder.setValue(null);
            }
        };

    /* file filters */
    private static final FileExtensionFilter taFileFilter = new FileExtensionFilter("ta", "TALVITEC TA File");
    private static final FileExtensionFilter xtaFileFilter = new FileExtensionFilter("xta", "TALVITEC XTA File");
    private static final FileExtensionFilter xmlFileFilter = new FileExtensionFilter("xml", "TALVITEC XML File");
    /**
     * This combined filter accepts any of the three extensions. Only the open and import choosers
     * offer it, and the save chooser offers just .xta and .xml.
     */
    private static final FileExtensionFilter systemFileFilter = new FileExtensionFilter("ta,xta,xml", "TALVITEC System");

    /* actions */
    private Map actionMap = new HashMap();

    /* progress monitoring */
    private ProgressDialog progressDialog;
    /**
     * progressDialog is non-null only while runQuery is waiting for a run, and the cancel listener
     * checks this before acting. queryTask holds the task that the cancel listener stops.
     */
    private QueryTask queryTask;

    /**
     * Order matters here. Help is set up before createActions so that helpAction can be enabled
     * from helpBroker, and a failure there leaves helpBroker null. All actions exist before the
     * menu bar and toolbar look them up by key. The panels are built before the tab listener that
     * calls them.
     */
    public TalvitecFrame() {
        super(appName);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // construct help
        try {
            // get path of helpset
            URL helpSetURL = HelpSet.findHelpSet(null, "com/talvitec/resource/help/help.hs");
            // instantiate helpset
            HelpSet helpSet = new HelpSet(null, helpSetURL);
            // setup help
            helpBroker = helpSet.createHelpBroker();
        } catch (Exception e) {}

        createActions();

        // construct menu bar
        JMenuBar menuBar = createMenuBar();
        setJMenuBar(menuBar);

        // create engine connection
        engine = new EngineConnection();
        // The full engine path is the configured directory string followed by the engine name,
        // joined with no separator added.
        engine.enginePath = new StringBuffer().append(Main.enginePath).append(Main.engineName).toString();
        engine.serverPort = Main.serverPort;
        engine.serverHost = Main.serverHost;
        // nativeOnly takes precedence over serverOnly; with neither flag set the connection uses
        // automatic mode.
        engine.connectionMode = Main.nativeOnly ? EngineConnection.MODE_NATIVE : Main.serverOnly ? EngineConnection.MODE_SERVER : EngineConnection.MODE_AUTO;

        // initialize engine connection
        engine.init();
        engine.addConnectionListener(this);
        engine.register(this);
        
        // add standard panels
        modelCheckAction = new ButtonBarTarget("Model Check") {
                // Runs only the queries the verifier reports as non-empty.
                public final void actionPerformed(ActionEvent event) {
                    runQuery(verifier.getNonEmptyQueries());
                }
        };

        systemEditor = new SystemEditor(this, documentHolder, systemHolder, fileNameHolder);
        registerActions(systemEditor.getActions());

        // Keeps the window title in step with the current file. For a file name plant.xml the
        // title becomes plant.xml, a dash, then appName; an empty name restores plain appName.
        fileNameHolder.addObserver(new Observer() {
                public final void update(Observable observable, Object object) {
                    String fileName = (String)fileNameHolder.value;
                    if (fileName.length() > 0) setTitle(new StringBuffer().append(fileName).append(" - ").append(appName).toString());
                    else TalvitecFrame.this.setTitle(appName);
                }
            });

        simulator = new SimulatorPanel(this, modelHolder, engine);
        simulator.addMenus(menuBar);
        verifier = new QueryPanel(this);
        verifier.addMenus(menuBar);
        verifier.bindCheckButton(modelCheckAction);

        // create file choosers
        openChooser = new FileChooser(this, "Process Template File");
        // The open chooser accepts every readable format, including plain .ta, which readDocument
        // parses as text.
        openChooser.addFilter(taFileFilter);
        openChooser.addFilter(xtaFileFilter);
        openChooser.addFilter(xmlFileFilter);
        openChooser.addFilter(systemFileFilter);

        saveChooser = new FileChooser(this, "Process Template File");
        // Saving offers only .xta and .xml because saveFile rejects any other extension.
        saveChooser.addFilter(xtaFileFilter);
        saveChooser.addFilter(xmlFileFilter);

        importChooser = new FileChooser(this, "Process Template File");
        importChooser.addFilter(taFileFilter);
        importChooser.addFilter(xtaFileFilter);
        importChooser.addFilter(xmlFileFilter);
        importChooser.addFilter(systemFileFilter);

        // create the tool manager
        toolManager = new ToolManager();
        // Listening to the tool manager lets option changes be queued for sending before the next
        // query run.
        toolManager.addListener(this);
        toolManager.setQueryPanel(verifier);
        toolManager.addMenus(menuBar);

        // add toolbar
        toolBar = new JToolBar();
        toolBar.setRollover(true);
        toolBar.add(createToolButton("newSystemAction"));
        toolBar.add(createToolButton("openProjectAction"));
        toolBar.add(createToolButton("saveSystemAction"));
        toolBar.addSeparator();
        toolBar.add(createToolButton("zoomToFitAction"));
        toolBar.add(createToolButton("zoomInAction"));
        toolBar.add(createToolButton("zoomOutAction"));
        toolBar.addSeparator();
        // Putting the four tool toggles in one ButtonGroup keeps at most one of them selected at a
        // time.
        ButtonGroup buttonGroup = new ButtonGroup();
        JToggleButton selectButton = createToggleButton("selectToolAction");
        buttonGroup.add(selectButton);
        toolBar.add(selectButton);
        JToggleButton locationButton = createToggleButton("locationToolAction");
        buttonGroup.add(locationButton);
        toolBar.add(locationButton);
        JToggleButton transitionButton = createToggleButton("transitionToolAction");
        buttonGroup.add(transitionButton);
        toolBar.add(transitionButton);
        JToggleButton nailButton = createToggleButton("nailToolAction");
        buttonGroup.add(nailButton);
        toolBar.add(nailButton);

        // configure content pane
        this.getContentPane().setLayout(new BorderLayout());

        // add tabs
        tabs = new JTabbedPane();

        tabs.addTab("System Editor ", null, systemEditor, "Edit system description.");
        editorTabIndex = 0;
        tabs.addTab("Simulator     ", null, simulator, "Examine dynamic behavior of system.");
        simulatorTabIndex = 1;
        tabs.addTab("Verifier      ", null, verifier, "Model check and edit system requirements.");
        verifierTabIndex = 2;

        tabs.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    // Tab changes made while startVerification waits for the engine reply are
                    // ignored, and currentTab keeps its old value.
                    if(!busy) {
                        if(currentTab != tabs.getSelectedIndex()) {
                            // Only moving to the simulator or verifier checks the version. Going
                            // back to the editor never prompts. Text edits are committed first, so
                            // they count in the version.
                            systemEditor.commitEdits();
                            if((tabs.getSelectedIndex() == simulatorTabIndex
                                || tabs.getSelectedIndex() == verifierTabIndex)
                               && syncedVersion != getDocument().version) {
                                promptUpdate();
                            }
                            
                            // This is recorded whether or not the update prompt was accepted, so
                            // later changes are compared with the tab now shown.
                            currentTab = tabs.getSelectedIndex();
                        }
                    }
                }
            });
        
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // Closing the window goes through exitApplication, which keeps the window open if the user
        // cancels the save prompt; DO_NOTHING_ON_CLOSE is what lets that choice stand.
        this.addWindowListener(new WindowAdapter() {
                public final void windowClosing(WindowEvent event) {
                    exitApplication();
                }
            });
        
        tabs.setSelectedIndex(editorTabIndex);
    }

    /* methods */
    private void promptUpdate() {
        // If the user declines, syncedVersion stays as it was, so the next move to the simulator
        // or verifier asks again.
        if (Main.choiceError.ask("The system in the editor has been changed.\nUpdate Simulator and Verifier?")) ensureSynchronized();
    }

    /**
     * Commits pending text edits first so they count in the version, then resends the model only
     * when syncedVersion differs. The result is startVerification's result, or true when nothing
     * needed sending.
     */
    private boolean ensureSynchronized() {
        systemEditor.commitEdits();
        TalvitecDocument document = getDocument();
        if (syncedVersion != document.version) {
            return startVerification();
        }
        return true;
    }

    private TalvitecDocument getDocument() {
        return (TalvitecDocument)documentHolder.value;
    }

    /**
     * Looks up a resource named baseKey, a dot and key, for example
     * saveSystemAction.ShortDescription. The action is changed only when that resource exists.
     */
    private void setActionProperty(Action action, String baseKey, String key) {
        String s;
        if ((s = Main.getResourceString(new StringBuffer().append(baseKey).append(".").append(key).toString())) != null) action.putValue(key, s);
    }

    /**
     * The resource holds a key stroke string. Only its key code is stored, boxed as an Integer,
     * and a string that does not parse is skipped.
     */
    private void setMnemonicProperty(Action action, String baseKey, String key) {
        String s;
        KeyStroke keyStroke;
        if ((s = Main.getResourceString(new StringBuffer().append(baseKey).append(".").append(key).toString())) != null && (keyStroke = KeyStroke.getKeyStroke(s)) != null) action.putValue(key, new Integer(keyStroke.getKeyCode()));
    }

    /**
     * The parsed KeyStroke is stored as it is. For a string it cannot parse, getKeyStroke yields
     * null, and that null is the value stored.
     */
    private void setAcceleratorProperty(Action action, String baseKey, String key) {
        String s;
        if ((s = Main.getResourceString(new StringBuffer().append(baseKey).append(".").append(key).toString())) != null) action.putValue(key, KeyStroke.getKeyStroke(s));
    }

    /**
     * Resolves baseKey.SmallIcon to a URL and wraps it in an ImageIcon when the resource exists.
     */
    private void setIconProperty(Action action, String baseKey, String key) {
        URL url;
        if ((url = Main.getResourceUrl(new StringBuffer().append(baseKey).append(".").append(key).toString())) != null) action.putValue(key, new ImageIcon(url));
    }

    /**
     * Sets the command key, then fills each standard property from resources named after the key,
     * then stores the action in actionMap. Registering a second action under the same key replaces
     * the first one in the map.
     */
    private void registerAction(String key, Action action) {
        action.putValue(Action.ACTION_COMMAND_KEY, key);
        setAcceleratorProperty(action, key, Action.ACCELERATOR_KEY);
        setActionProperty(action, key, Action.DEFAULT);
        setActionProperty(action, key, Action.LONG_DESCRIPTION);
        setMnemonicProperty(action, key, Action.MNEMONIC_KEY);
        setActionProperty(action, key, Action.NAME);
        setActionProperty(action, key, Action.SHORT_DESCRIPTION);
        setIconProperty(action, key, Action.SMALL_ICON);
        actionMap.put(key, action);
    }

    /**
     * Uses each action's own ACTION_COMMAND_KEY as its map key, so actions supplied by the system
     * editor are found the same way as the frame's own actions.
     */
    private void registerActions(Collection actions) {
        for (Iterator i = actions.iterator(); i.hasNext(); ) {
            Action action = (Action)i.next();
            String key = (String)action.getValue(Action.ACTION_COMMAND_KEY);
            registerAction(key, action);
        }
    }

    /**
     * Registers every frame action before createMenuBar and the toolbar look them up. Demo mode
     * disables the save, save-as and PostScript export actions. Help is enabled only when
     * helpBroker was created, since its action calls helpBroker directly.
     */
    private void createActions() {

        // help actions
        registerAction("helpAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    helpBroker.setCurrentID("top");
                    helpBroker.setDisplayed(true);
                }
            });

        getAction("helpAction").setEnabled(helpBroker != null);

        registerAction("aboutAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    showAboutDialog();
                }
            });

        // file actions

        registerAction("openProjectAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    // Unsaved changes are offered for saving first; Cancel, a closed dialog or a
                    // failed save stops the open.
                    if(!confirmDiscardUnsaved()) {
                        return;
                    }
                    
                    openChooser.setFileName(null);
                    if (openChooser.showDialog("Open Project")) {
                        try {
                            // The chosen path becomes a file: URL by plain concatenation, because
                            // loading goes through URL-based readers.
                            URL url = new URL(new StringBuffer()
                                              .append("file:")
                                              .append(openChooser.getPath())
                                              .toString());
                            
                            // openSystem also sends the model to the engine and loads a matching
                            // .q query file when one exists.
                            openSystem(url);
                            
                        } catch (MalformedURLException ex) {
                            Main.infoError.show(ex.getMessage());
                        } catch (ModelLoadException ex) {
                            Main.infoError.show(ex.getMessage());
                        }
                    }
                }
            });

        registerAction("newSystemAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(!confirmDiscardUnsaved()) {
                        return;
                    }
                    openChooser.reset();
                    newSystem();
                }
            });

        registerAction("openSystemAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(!confirmDiscardUnsaved()) {
                        return;
                    }
                    
                    openChooser.setFileName(null);
                    if (openChooser.showDialog("Open System")) {
                        try {
                            URL url = new URL(new StringBuffer()
                                              .append("file:")
                                              .append(openChooser.getPath())
                                              .toString());
                            
                            // Unlike openProjectAction, this loads the document and runs only the
                            // engine check in syncVerifier; it loads no queries and does not
                            // update syncedVersion.
                            loadDocument(url);
                            syncVerifier();
                        } catch (MalformedURLException ex) {
                            Main.infoError.show(ex.getMessage());
                        } catch (ModelLoadException ex) {
                            Main.infoError.show(ex.getMessage());
                        }
                    }
                }
            });

        registerAction("saveSystemAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    saveSystem();
                }
            });

        getAction("saveSystemAction").setEnabled(!Main.demo);

        registerAction("saveSystemAsAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    saveSystemAs();
                }
            });

        getAction("saveSystemAsAction").setEnabled(!Main.demo);

        registerAction("checkSyntaxAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    // Checks the current model against the engine and records verifiedModelVersion
                    // when the engine answers OK.
                    syncVerifier();
                }
            });

        registerAction("loadFromEditorAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    // stopSimulation zeroes syncedVersion, so ensureSynchronized reconnects and
                    // resends the model unless the document version is also 0.
                    stopSimulation();
                    ensureSynchronized();
                }
            });

        registerAction("exitAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    exitApplication();
                }
            });

        // template actions
        registerAction("addTemplateAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    systemEditor.addTemplate();
                }
            });

        registerAction("deleteTemplateAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    systemEditor.deleteTemplate();
                }
            });

        registerAction("importTemplateAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {

                    // Import reads the chosen file as a separate document and copies the selected
                    // templates into the current one. The current document and file name stay as
                    // they are.
                    if (importChooser.showDialog("Import From")) {
                        try {
                            URL url = new URL(new StringBuffer()
                                              .append("file:")
                                              .append(importChooser.getPath())
                                              .toString());
                            
                            TalvitecDocument document = readDocument(url);
                            importTemplates(document);
                        } catch (ModelLoadException ex) {
                            Main.infoError.show(ex.getMessage());
                        } catch (MalformedURLException ex) {
                            // Here a malformed URL becomes an Error, whereas the open actions show
                            // it in a dialog.
                            throw new Error(new StringBuffer()
                                            .append("Malformed URL detected: ")
                                            .append(ex.getMessage())
                                            .toString());
                        }
                    }
                }
            });

        registerAction("saveTemplateToPostScriptAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    systemEditor.exportPostScript();
                }
            });

        getAction("saveTemplateToPostScriptAction").setEnabled(!Main.demo);

        // view actions

        registerAction("zoomToFitAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    // Zoom actions act on whichever of the editor or simulator tab is showing.
                    // Zoom to fit applies only to the editor, and on the verifier tab none of them
                    // does anything.
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.zoomToFit();
                    }
                }
            });

        registerAction("zoomTo200Action", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.setZoom(2f);
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.setZoom(2f);
                    }
                }
            });

        registerAction("zoomTo150Action", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.setZoom(1.5f);
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.setZoom(1.5f);
                    }
                }
            });
        
        registerAction("zoomTo100Action", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.setZoom(1f);
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.setZoom(1f);
                    }
                }
            });

        registerAction("zoomTo75Action", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.setZoom(0.75f);
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.setZoom(0.75f);
                    }
                }
            });

        registerAction("zoomTo63Action", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.setZoom(0.63f);
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.setZoom(0.63f);
                    }
                }
            });
        
        registerAction("zoomTo50Action", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.setZoom(0.5f);
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.setZoom(0.5f);
                    }
                }
            });

        registerAction("zoomTo25Action", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.setZoom(0.25f);
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.setZoom(0.25f);
                    }
                }
            });

        registerAction("zoomInAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.zoomIn();
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.zoomIn();
                    }
                }
            });

        registerAction("zoomNormalAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.zoomNormal();
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.zoomNormal();
                    }
                }
            });

        registerAction("zoomOutAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    if(tabs.getSelectedIndex() == editorTabIndex) {
                        systemEditor.zoomOut();
                    }
                    if(tabs.getSelectedIndex() == simulatorTabIndex) {
                        simulator.zoomOut();
                    }
                }
            });

        registerAction("gridOnAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    // the action is only attached to a check box menu item
                    systemEditor.setGridVisible(((JCheckBoxMenuItem)e.getSource()).getState());
                }
            });

        registerAction("snapAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    // the action is only attached to a check box menu item
                    systemEditor.setSnapEnabled(((JCheckBoxMenuItem)e.getSource()).getState());
                }
            });

        registerAction("coarserAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    systemEditor.makeGridCoarser();
                }
            });
        registerAction("tighterAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    systemEditor.makeGridTighter();
                }
            });
        registerAction("snapifyAction", new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    systemEditor.snapToGrid();
                }
            });
    }

    /**
     * Returns null for a key that was never registered.
     */
    private Action getAction(String key) {
        return (Action)actionMap.get(key);
    }

    /**
     * The button takes its behaviour and properties from the shared action. The icon is then
     * replaced by key.ToolBarIcon when that resource exists.
     */
    private JButton createToolButton(String key) {
        JButton toolButton = new JButton(getAction(key));

        // set the icon
        URL url;
        if ((url = Main.getResourceUrl(new StringBuffer()
                            .append(key)
                            .append(".ToolBarIcon").toString())) != null) toolButton.setIcon(new ImageIcon(url));

        // Not focusable, so clicking a tool button leaves keyboard focus in the component that had
        // it.
        toolButton.setFocusable(false);

        return toolButton;
    }

    /**
     * Works like createToolButton but builds a ToolToggleButton, with the same icon lookup and
     * focus rule.
     */
    private JToggleButton createToggleButton(String key) {
        JToggleButton toolButton = new ToolToggleButton(getAction(key));

        // set the icon
        URL url;
        if ((url = Main.getResourceUrl(new StringBuffer()
                            .append(key)
                            .append(".ToolBarIcon").toString())) != null) toolButton.setIcon(new ImageIcon(url));

        toolButton.setFocusable(false);

        return toolButton;
    }

    private JMenuItem createMenuItem(String key) {
        JMenuItem menuItem = new JMenuItem(getAction(key));

        // Menu text comes from key.Menu and replaces the NAME taken from the action, so a menu
        // label can differ from the button label.
        menuItem.setText(Main.getResourceString(new StringBuffer()
                                  .append(key)
                                  .append(".").append("Menu")
                                  .toString()));

        // set the icon
        URL url;
        if ((url = Main.getResourceUrl(new StringBuffer()
                            .append(key)
                            .append(".MenuIcon").toString())) != null) menuItem.setIcon(new ImageIcon(url));

        // set mnemonic
        String s;
        KeyStroke keyStroke;
        // The mnemonic comes from key.MenuMnemonicKey rather than from the action's MNEMONIC_KEY,
        // and is set only when the string parses as a key stroke.
        if ((s = Main.getResourceString(new StringBuffer()
                          .append(key)
                          .append(".MenuMnemonicKey")
                          .toString())) != null && (keyStroke = KeyStroke.getKeyStroke(s)) != null) {
            menuItem.setMnemonic(keyStroke.getKeyCode());
        }

        return menuItem;
    }

    /**
     * Uses the same lookups as createMenuItem, plus an initial check state set by the caller.
     */
    private JCheckBoxMenuItem createCheckBoxMenuItem(String key, boolean state) {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(getAction(key));

        menuItem.setText(Main.getResourceString(new StringBuffer()
                                .append(key)
                                .append(".").append("Menu")
                                .toString()));

        menuItem.setState(state);

        // set the icon
        URL url;
        if ((url = Main.getResourceUrl(new StringBuffer()
                            .append(key)
                            .append(".MenuIcon").toString())) != null) menuItem.setIcon(new ImageIcon(url));

        // set mnemonic
        String s;
        KeyStroke keyStroke;
        if ((s = Main.getResourceString(new StringBuffer()
                          .append(key)
                          .append(".MenuMnemonicKey")
                          .toString())) != null && (keyStroke = KeyStroke.getKeyStroke(s)) != null) {
            menuItem.setMnemonic(keyStroke.getKeyCode());
        }

        return menuItem;
    }

    /**
     * Builds the fixed menus from registered actions. Queries and Options are left empty here; the
     * constructor later passes this same bar to the simulator, verifier and tool manager through
     * addMenus.
     */
    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // file menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.add(createMenuItem("openProjectAction"));
        fileMenu.add(new JSeparator());
        fileMenu.add(createMenuItem("newSystemAction"));
        fileMenu.add(createMenuItem("openSystemAction"));
        fileMenu.add(createMenuItem("saveSystemAction"));
        fileMenu.add(createMenuItem("saveSystemAsAction"));
        fileMenu.add(new JSeparator());
        fileMenu.add(createMenuItem("checkSyntaxAction"));
        fileMenu.add(createMenuItem("loadFromEditorAction"));
        fileMenu.add(new JSeparator());
        fileMenu.add(createMenuItem("exitAction"));
        menuBar.add(fileMenu);

        // templates menu
        JMenu templateMenu = new JMenu("Templates");
        templateMenu.setMnemonic(KeyEvent.VK_T);
        templateMenu.add(createMenuItem("addTemplateAction"));
        templateMenu.add(createMenuItem("deleteTemplateAction"));
        templateMenu.add(createMenuItem("importTemplateAction"));
        templateMenu.addSeparator();
        templateMenu.add(createMenuItem("saveTemplateToPostScriptAction"));
        menuBar.add(templateMenu);

        // view menu
        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic(KeyEvent.VK_V);
        // JMenu.add returns the item it added, so the cast gives back the new Zoom submenu for
        // filling.
        JMenu zoomMenu = (JMenu)viewMenu.add(new JMenu("Zoom"));
        zoomMenu.add(createMenuItem("zoomToFitAction"));
        zoomMenu.add(new JSeparator());
        zoomMenu.add(createMenuItem("zoomTo200Action"));
        zoomMenu.add(createMenuItem("zoomTo150Action"));
        zoomMenu.add(createMenuItem("zoomTo100Action"));
        zoomMenu.add(createMenuItem("zoomTo75Action"));
        zoomMenu.add(createMenuItem("zoomTo63Action"));
        zoomMenu.add(createMenuItem("zoomTo50Action"));
        zoomMenu.add(createMenuItem("zoomTo25Action"));
        zoomMenu.add(new JSeparator());
        zoomMenu.add(createMenuItem("zoomInAction"));
        zoomMenu.add(createMenuItem("zoomNormalAction"));
        zoomMenu.add(createMenuItem("zoomOutAction"));
        viewMenu.add(new JSeparator());
        // Grid and snap start checked, and their actions read the item's check state each time it
        // is toggled.
        viewMenu.add(createCheckBoxMenuItem("gridOnAction", true));
        viewMenu.add(createCheckBoxMenuItem("snapAction", true));
        viewMenu.add(createMenuItem("coarserAction"));
        viewMenu.add(createMenuItem("tighterAction"));
        viewMenu.add(createMenuItem("snapifyAction"));
        menuBar.add(viewMenu);

        // queries menu
        JMenu queriesMenu = new JMenu("Queries");
        queriesMenu.setMnemonic(KeyEvent.VK_Q);
        menuBar.add(queriesMenu);

        // options menu
        JMenu optionsMenu = new JMenu("Options");
        optionsMenu.setMnemonic(KeyEvent.VK_O);
        menuBar.add(optionsMenu);

        // help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(createMenuItem("helpAction"));
        helpMenu.add(createMenuItem("aboutAction"));
        menuBar.add(helpMenu);

        return menuBar;
    }

    /**
     * Builds HTML so the option pane renders bold text, a rule and line breaks; demo builds add an
     * extra paragraph about disabled saving.
     */
    private void showAboutDialog() {
        StringBuffer message = new StringBuffer();
        message.append("<html>")
            .append("<b>").append(Main.VERSION).append("</b>")
            .append("<br>")
            .append("<hr>");

        if (Main.demo) message.append("This is a restricted demo version of TALVITEC.<br>")
                                   .append("All save operations are disabled in this version" + "<br>")
                                   .append("The full version of TALVITEC is available at the web" + "<br>")
                                   .append("site <font color=\"blue\">http://www.modelchecker.example" + "</font>.<br><br>");

        message.append("Example University and Sample University.<br>")
            .append("Copyright (c) 1995-2005. All rights reserved.<br><br>")
            .append("Information about TALVITEC can be found at" + "<br>")
            .append("<font color=\"blue\">http://www.modelchecker.example/</font>. Contact us by emailing" + "<br>")
            .append("<font color=\"blue\">support@modelchecker.example</font>. Please report bugs via the" + "<br>")
            .append("tracking system at <font color=\"blue\">http://bugs.modelchecker.example/</font>.")
            .append("</html>");

        JOptionPane.showMessageDialog(this,
                                      message.toString(),
                                      new StringBuffer().append("About ")
                                      .append(appName).toString(),                                      
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Adds an extension when the typed name lacks one. With the .xta filter, plant becomes
     * plant.xta. When neither the .ta nor the .xta filter is selected, a name already ending in
     * .ta, .xta or .xml is kept, and any other name gets .xml. Every branch returns true.
     */
    private boolean fixFileExtension(FileChooser chooser) {
        if (chooser.getChooser().getFileFilter() == taFileFilter) {
            if (!FileNameUtil.hasExtension(chooser.getPath(), ".ta")) openChooser.setFile(chooser.getDirectory(), new StringBuffer().append(chooser.getFileName()).append(".ta").toString());
        } else if (chooser.getChooser().getFileFilter() == xtaFileFilter) {
            if (!FileNameUtil.hasExtension(chooser.getPath(), ".xta")) {
                chooser.setFile(chooser.getDirectory(), new StringBuffer().append(chooser.getFileName()).append(".xta").toString());
            }
        } else {
            if (!FileNameUtil.hasExtension(chooser.getPath(), ".ta") &&
                !FileNameUtil.hasExtension(chooser.getPath(), ".xta") &&
                !FileNameUtil.hasExtension(chooser.getPath(), ".xml")) chooser.setFile(chooser.getDirectory(), new StringBuffer().append(chooser.getFileName()).append(".xml").toString());
        }
        return true;
    }

    /**
     * Writes the current document in the format chosen by the file extension and records the saved
     * version. Any exception, including an unrecognised extension, is shown in a dialog and makes
     * the method return false.
     */
    private boolean saveFile(FileChooser chooser) {
        try {
            boolean checkResult = true;
            // For .xta targets the engine check runs before writing; a failed check does not stop
            // the save and only adds a warning afterwards.
            if (FileNameUtil.hasExtension(saveChooser.getPath(), ".xta")) {
                checkResult = syncVerifier();
            }
            String fileName = chooser.getPath();
            Writer writer = null;
            systemEditor.commitEdits();
            
            // Only a supported extension opens the file, so any other name is left untouched.
            FileOutputStream out = FileNameUtil.hasExtension(fileName, ".xml") || FileNameUtil.hasExtension(fileName, ".xta") ? new FileOutputStream(fileName) : null;

            try {
                if (FileNameUtil.hasExtension(fileName, ".xml")) {
                    // XML is written as UTF-8 from the text the document produces with saveXML.
                    writer = new OutputStreamWriter(out, "UTF-8");
                    writer.write(getDocument().saveXML(null));
                } else if (FileNameUtil.hasExtension(fileName, ".xta")) {
                    // The layout file sits next to the .xta file. Dropping the four characters of
                    // .xta from plant.xta and adding .ugi gives plant.ugi.
                    String ugiFileName = new StringBuffer().append(fileName.substring(0, fileName.length() - 4)).append(".ugi").toString();
                    // The layout stream is opened before the main writer is wrapped, and its own
                    // finally block closes it even if writing either part fails.
                    Writer layoutWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ugiFileName),"ISO-8859-1"));
                    try {
                        writer = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));
                        // The same document is visited twice: once to write the textual model and
                        // once to write the graphical layout.
                        getDocument().accept(new XtaWriter(writer));
                        getDocument().accept(new LayoutWriter(layoutWriter));
                    } finally {
                        layoutWriter.close();
                    }
                } else throw new IOException("The file extension was not recognised(Only .xml and .xta are supported).");
            } finally {
                // If no writer was built, the raw stream, if any, is closed instead.
                if (writer != null) writer.close();
                else if (out != null) out.close();
            }
            // This is reached only after the streams have closed, so a failure while writing or
            // closing leaves the file name and savedVersion unchanged.
            setCurrentFileName(fileName);
            this.savedVersion = getDocument().version;
            if(!checkResult) {
                Main.warning.show("The current system specification has syntax errors.\nThe system has been saved, but files with syntax\nerrors are not guaranteed to be readable in the\nXTA format. Please use the XML format instead.");
            }
            return true;
        } catch (Exception ex) {
            Main.infoError.show(new StringBuffer().append("Error while saving system: ").append(ex.getMessage()).append(".").toString());
            return false;
        }
    }

    /**
     * Loads the file, sends it to the engine, then looks for a query file with the same base name;
     * for file:/models/train.xml it tries file:/models/train.q. Any failure while loading queries
     * is ignored, including a name with no dot, where substring throws. A malformed URL is shown
     * in a dialog, while a load failure propagates as ModelLoadException.
     */
    public final void openSystem(URL url) throws ModelLoadException {
        try {
            loadDocument(url);
            ensureSynchronized();
            
            String name = url.toString();
            
            try {
                String queryName = name.substring(0, name.lastIndexOf(".")) + ".q";
                URL queryURL = new URL(queryName);
                verifier.loadQueries(queryURL);
            } catch(Exception ex) {
                // there is no query file matching this system
            }
        } catch (MalformedURLException ex) {
            Main.infoError.show(ex.getMessage());
        }
    }

    /**
     * Saves straight to the current file name when the chooser's hasFile and canSave checks pass,
     * and otherwise falls back to Save As. The result tells whether a save happened.
     */
    private boolean saveSystem() {
        saveChooser.setFileName((String)fileNameHolder.value);
        if (saveChooser.hasFile() && saveChooser.canSave()) return saveFile(saveChooser);
        return saveSystemAs();
    }

    /**
     * Returns false when the dialog is cancelled or the user declines to overwrite an existing
     * file, and otherwise returns the result of saveFile.
     */
    private boolean saveSystemAs() {
        saveChooser.setFileName(null);
        if (saveChooser.showDialog("Save System As") && fixFileExtension(saveChooser)) {
            if (!saveChooser.fileExists() ||
                Main.choiceError.ask(new StringBuffer()
                                   .append("Overwrite ")
                                   .append(saveChooser.getFileName())
                                   .append("?")
                                   .toString())) return saveFile(saveChooser);
        }
        return false;
    }

    /**
     * Returns true when the current document may be dropped. Demo mode, a missing document and an
     * unchanged version never prompt. The options map to the standard results by position: Save is
     * YES_OPTION and returns whether the save worked, Don't save is NO_OPTION and falls through to
     * true, and Cancel or closing the dialog returns false.
     */
    private boolean confirmDiscardUnsaved() {
        systemEditor.commitEdits();
        TalvitecDocument document = getDocument();
        if (!Main.demo && document != null && savedVersion != document.version) {
            Object[] options = { "Save", "Don't save" , "Cancel" };
            Object defaultOption = null;
            int result = JOptionPane.showOptionDialog(this,
                                                      "The current system was not saved. Save it now?",
                                                      "Save system",
                                                      JOptionPane.YES_NO_CANCEL_OPTION,
                                                      JOptionPane.QUESTION_MESSAGE,
                                                      null,
                                                      options,
                                                      defaultOption);
            switch (result) {
                case JOptionPane.YES_OPTION:
                    return saveSystem();
                case JOptionPane.CANCEL_OPTION:
                case JOptionPane.CLOSED_OPTION:
                    return false;
                default:;
            }
        }
        return true;
    }

    /**
     * Setting the holder also retitles the window through the observer added in the constructor.
     */
    private void setCurrentFileName(String filePath) {
        fileNameHolder.setValue(filePath);
    }

    /* engine managment */
    public final void handleError(final Throwable t) {
        // A ServerException only reports the server's message and keeps the connection. Any other
        // throwable kills the engine, prints its stack trace and shows a message chosen by its
        // type. Both messages are posted with invokeLater, so the dialog opens on the event
        // dispatch thread.
        if (t instanceof ServerException) {
            SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        Main.infoError.show(t.getMessage());
                    }
                });
        } else {
            engine.kill();

            t.printStackTrace();
            final String message;
            if (t instanceof ProtocolException) {
                message = "A protocol error occurred. The server\nconnection has been killed.";
            } else if (t instanceof OutOfMemoryError) {
                message = "An out of memory error occurred while\ncommunicating with the server. The\nserver connection has been killed.";
            } else {
                message = new StringBuffer()
                    .append("Fatal error: ")
                    .append(t.getMessage())
                    .append("\n")
                    .append("The server connection has been killed.")
                    .toString();
            }
            SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        Main.infoError.show(message);
                    }
                });
        }
    }

    /**
     * The message is built at once, then added to the verifier status area on the event thread.
     * Remote connections name the host and the port actually connected.
     */
    public final void onConnected(EngineConnection connection) {
        final String message;
        if (connection.isRemote()) {
            message = new StringBuffer()
                .append("Established connection to server at ")
                .append(connection.serverHost)
                .append(" on port ")
                .append(connection.connectedPort).append(".").toString();
        } else {
            message = "Established direct connection to local server.";
        }
        SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    verifier.addStatus(message);
                }
            });
    }

    /**
     * All resets run on the event thread. syncedVersion is zeroed so the next tab switch or
     * ensureSynchronized resends the model, the statuses are cleared and the simulator's model
     * holder is emptied.
     */
    public final void onDisconnected(EngineConnection connection) {
        SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    verifier.addStatus("Disconnected.");
                    syncedVersion = 0;
                    verifier.resetStatuses();
                    modelHolder.setValue(null);
                }
            });
    }

    /**
     * Sends pending options, starts a QueryTask over the query texts and opens a modal progress
     * dialog. The listener hides that dialog after the last result, after a failed result or on
     * cancel. Model checking is disabled from before the task starts until after the dialog is
     * disposed.
     */
    private void runQuery(final Vector queries) {
        // On cancel, the task is stopped, the engine is disconnected and then reconnected with the
        // current model through stopSimulation and ensureSynchronized, and the dialog is hidden.
        // The null check ignores events that arrive after runQuery has cleared progressDialog.
        progressDialog = new ProgressDialog(this, new PropertyChangeListener() {
                public final void propertyChange(PropertyChangeEvent event) {
                    if (progressDialog != null) {
                        queryTask.cancel();
                        stopSimulation();
                        ensureSynchronized();
                        verifier.addStatus("Operation cancelled!\n");
                        progressDialog.setVisible(false);
                    }
                }
            });

        // Option changes recorded by onOptionsChanged or resetEngine are sent before the queries,
        // so the engine uses the current settings.
        if (pendingUpdate) {
            engine.send(new ConnectionCommand(toolManager));
            pendingUpdate = false;
        }
        
        // Matches each result with the query at the same position by counting results in index,
        // and hides the dialog after the last one.
        final class QueryResultListener implements QueryListener {
            
            private int index;
            private Vector queries;
            
            public QueryResultListener(Vector queries) {
                this.queries = queries;
                index = 0;
            }
            
            public final void setQueryResult(final Object result) {
                // A null result counts as a failed run: it is reported, and the dialog is hidden
                // without advancing index.
                if(result == null) {
                    verifier.addStatus(" Operation failed!\n");
                    Main.infoError.show("Operation failed. Memory and/or time limit was exceeded.");
                    progressDialog.setVisible(false);
                   return;
                }
                // index is read and advanced here, before invokeLater, so each posted runnable
                // keeps its own item even if several results arrive before the event thread runs
                // them.
                final QueryItem item = (QueryItem)queries.elementAt(index++);
                    
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            verifier.addStatus("\n");
                            verifier.showResult(item, result);
                        }
                    });
                    
                // With three queries, the third result raises index to 3, which equals size, and
                // the dialog is hidden.
                if(index == queries.size()) progressDialog.setVisible(false);
            }
        }

        QueryResultListener listener = new QueryResultListener(queries);

        // Query texts are collected in the same order as the queries, which lets the listener
        // match results by position.
        Vector names = new Vector();
        for(int i=0; i<queries.size();i++) {
            names.addElement(((QueryItem)queries.elementAt(i)).getQueryText());
        }

        setModelCheckEnabled(false);
        // The model checked is whatever modelHolder currently holds, the holder the frame shares
        // with the simulator.
        queryTask = new QueryTask((Queryable) modelHolder.value, engine, names, 1000, listener);
        queryTask.start();
        progressDialog.setModal(true);
        progressDialog.open();
        progressDialog.dispose();
        progressDialog = null;
        setModelCheckEnabled(true);

    }

    public final void setModelCheckEnabled(boolean enabled) {
        modelCheckAction.setEnabled(enabled);
    }

    /* ModelListener interface */

    public final void onOptionsChanged(ModelOptions options) {
        // Only records the change; runQuery sends the options before the next run.
        pendingUpdate = true;
    }

    /* process managment */

    private void exitApplication() {
        // Does nothing further when the user cancels the save prompt. Otherwise it releases
        // graphics, the log and the panels, stops and disconnects the engine, waits for it to
        // finish and exits. The frame is removed as connection listener before the stop command,
        // so its onDisconnected handler is not registered during shutdown, and the window is
        // hidden before the wait.
        if (confirmDiscardUnsaved()) {
            GraphicsElement.disposeAll();
            ResourceCleaner.cleanUp();
            JMSCLog.close();
            engine.removeConnectionListener(this);
            engine.send(new StopEngineCommand());
            engine.disconnect();
            if (simulator != null) {
                simulator.cleanUp();
            }
            if (systemEditor != null) {
                systemEditor.cleanUp();
            }
            setVisible(false);
            engine.waitForCompletion();
            engine.dispose();
            System.exit(0);
        }
    }

    /* document managment */

    private void loadDocument(URL url) throws ModelLoadException, MalformedURLException {
        // Replaces the current document and records its version as saved. If readDocument throws,
        // nothing here has changed yet. verifiedModelVersion and syncedVersion drop to 0 so both
        // the engine check and the engine copy count as stale. The file name holder gets the URL's
        // file part, which also retitles the window.
        TalvitecDocument document = readDocument(url);
        documentHolder.setValue(document);
        fileNameHolder.setValue(url.getFile());
        savedVersion = document.version;
        verifiedModelVersion = 0;
        syncedVersion = 0;
        systemEditor.zoomNormal();
    }

    /**
     * Loads the bundled default system, then clears the file name and sets syncedVersion to
     * savedVersion so that switching to the simulator or verifier does not prompt for an update.
     * Load errors are reported as internal errors.
     */
    public final void newSystem() {
        try {
            loadDocument(ClassLoader.getSystemResource(Main.DEFAULT_NEW_SYSTEM));
        } catch (MalformedURLException ex) {
            Main.internalError.report(ex, ".");
        } catch (ModelLoadException ex) {
            Main.internalError.report(ex, ".");
        }
        fileNameHolder.setValue("");

        syncedVersion = savedVersion;
        systemEditor.zoomNormal();
    }

    /**
     * Parses an XML model straight into a TalvitecDocument. Recoverable errors are added to errors,
     * and a fatal error throws.
     */
    private TalvitecDocument parseXmlDocument(URL url, final StringBuffer errors)
        throws SAXException, IOException {
        DOMParser parser = new DOMParser();
        // Validation is on, so DTD violations reach the error handler's error method. Loading of
        // external general and parameter entities is off.
        parser.setFeature("http://xml.org/sax/features/validation", true);
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Maps the DTD's public identifier to the copy bundled on the class path. Any other
        // identifier returns null, which lets the parser resolve it as usual.
        parser.setEntityResolver(new EntityResolver() {
                public final InputSource resolveEntity(String publicId,
                                                       String systemId)
                    throws SAXException {
                    // Dereference URL to local file.
                    if ("-//Talvitec Team//DTD Flat System 1.0//EN".equals(publicId)) {
                        return new InputSource(ClassLoader
                                               .getSystemResourceAsStream("com/talvitec/resource/talvitec.dtd"));
                    }
                    return null;
                }
            });
        // This makes the parser build a TalvitecDocument, which the cast at the end of the method
        // depends on.
        parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                           "com.talvitec.model.core.TalvitecDocument");
        // Deferred node expansion is off, so the whole DOM is built during parse.
        parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion",
                          false);

        // disable name space support
        parser.setFeature("http://xml.org/sax/features/namespaces", false);

        // hook error handler
        parser.setErrorHandler(new ErrorHandler() {
                // Only the first four errors are recorded. With six errors, counts 0 to 3 add
                // text, and counts 4 and 5 are only counted.
                private int errorCount = 0;
                
                // Warnings are dropped without a record.
                public final void warning(SAXParseException exception)
                    throws SAXException {}
                public final void error(SAXParseException exception)
                    throws SAXException {
                    if (errorCount < 4) {
                        errors.append(new StringBuffer().append("Error: ")
                                      .append(exception.toString()).toString());
                        errors.append('\n');
                    }
                    errorCount++;
                }
                
                public final void fatalError(SAXParseException exception)
                    throws SAXException {
                    // A fatal error ends the parse, and readDocument wraps the exception in a
                    // ModelLoadException.
                    throw exception;
                }
            });

        parser.parse(new InputSource(url.toString()));
        return (TalvitecDocument)parser.getDocument();
    }

    /**
     * Parses .ta and .xta text as ISO-8859-1 and closes the reader even when parsing fails. For
     * .xta files it then applies the layout from the matching .ugi file, named the same way as in
     * saveFile. A missing .ugi file only shows a notice and keeps the default layout, while other
     * I/O errors propagate.
     */
    private TalvitecDocument parseTextDocument(URL url, StringBuffer errors)
        throws IOException, DocumentParseException {
        TalvitecDocument document = null;
        InputStream in = url.openStream();
        Reader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        try {
            TextDocumentParser parser = new TextDocumentParser(reader);
            document = parser.parse();
        } finally {
            reader.close();
        }

        String fileName = url.toString();
        if (FileNameUtil.hasExtension(fileName, ".xta")) {
            try {
                String graphicsFileName = new StringBuffer()
                    .append(fileName.substring(0, fileName.length() - 4))
                    .append(".ugi").toString();
                InputStream graphicsIn = new URL(graphicsFileName).openStream();
                try {
                    LayoutReader layoutReader = new LayoutReader(graphicsIn);
                    layoutReader.apply(document);
                } finally {
                    graphicsIn.close();
                }
            } catch (FileNotFoundException ex) {
                Main.infoError.show("Graphics information file (the .ugi-file) not\nfound. Using default grid layout instead.");
            }
        }

        return document;
    }

    /**
     * Chooses the parser by extension and shows recoverable XML errors, but still returns the
     * document. Every failure, including an unknown extension, becomes a ModelLoadException whose
     * message starts with Error while opening system.
     */
    private TalvitecDocument readDocument(URL url) throws ModelLoadException {
        TalvitecDocument document = null;
        try {
            StringBuffer errors = new StringBuffer();
            String fileName = url.toString();
            if (FileNameUtil.hasExtension(fileName, ".xml")) {
                document = parseXmlDocument(url, errors);
            } else if (FileNameUtil.hasExtension(fileName, ".xta") ||
                       FileNameUtil.hasExtension(fileName, ".ta")) {
                document = parseTextDocument(url, errors);
            } else throw new ModelLoadException("The file extension was not recognised. Only .xml, .xta and .ta files are supported.");

            if (errors.length() > 0) Main.infoError.show(new StringBuffer()
                                                 .append("The file is not a valid TALVITEC file. TALVITEC will" + " attempt to correct the errors,\n")
                                                 .append("but you might experience problems using this" + " system.\n\n")
                                                 .append(errors.toString()).toString());
                                                                            
            // Checkers and the node-removal listener are attached to each document read here,
            // including documents read only for template import.
            document.addChecker(new DocumentChecker());
            document.addChecker(new ConsistencyChecker());
            document.addChecker(new DeclarationChecker());

            ((EventTarget)document.getDocumentElement()).addEventListener("DOMNodeRemoved", nodeRemovedListener, false);
            return document;
        } catch (Exception ex) {
            throw new ModelLoadException(new StringBuffer().append("Error while opening system: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Lists every template child of the other document's root, all unchecked at first, and copies
     * the chosen ones into the current document. Each chosen template is deep-imported, because a
     * node owned by another document cannot be inserted directly. It is then placed before the
     * element findChild returns for the names instantiation and system.
     */
    public final void importTemplates(TalvitecDocument document) {
        TemplateRootElement root = (TemplateRootElement)document.getDocumentElement();

        Vector templates = new Vector();
        for (Enumeration e = root.getChildElements("template"); e.hasMoreElements(); ) {
            templates.addElement(e.nextElement());
        }

        String[] labels = new String[templates.size()];
        boolean[] values = new boolean[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            labels[i] = ((Template)templates.get(i)).getName();
            values[i] = false;
        }

        if (TemplateChooserDialog.choose(this, "Choose Templates", labels, values)) {
            TemplateRootElement systemRoot = (TemplateRootElement)getDocument()
                .getDocumentElement();
            TemplateRootElement systemElement = systemRoot.findChild(new String[] {
                    "instantiation",
                    "system"
                });
            for (int i = 0; i < values.length; i++) {
                if (values[i]) {
                    Node template = (Node)templates.get(i);
                    template = getDocument().importNode(template, true);
                    systemRoot.insertBefore(template, systemElement);
                }
            }
        }
    }

    /**
     * Passes the templates to keep straight to the system editor.
     */
    private void refreshTemplates(Vector keepTemplates) {
        systemEditor.setTemplates(keepTemplates);
    }

    /**
     * Returns true at once when the engine is already connected. Otherwise it connects with a
     * temporary listener in place of the frame, so connection errors show a restart notice instead
     * of going through handleError, which kills the engine. After the queue is cleared and the
     * engine has finished, the frame is put back, options are marked for resending and
     * syncedVersion drops to 0. The result tells whether the connection is up.
     */
    private boolean resetEngine() {
        if (isEngineRunning()) {
            return true;
        }
        ConnectionListener listener;
        // The listener swap, connect and queue clear happen under the engine lock; the wait for
        // completion happens outside it.
        synchronized (engine) {
            listener = new ConnectionListener() {
                public final void onConnected(EngineConnection connection) {}
                public final void handleError(Throwable t) {
                    Main.infoError.show(new StringBuffer()
                                         .append("The simulation server reported an internal error.\n")
                                         .append(t.getMessage())
                                         .append("\nIt will be restarted when next required.")
                                         .toString());
                }
                public final void onDisconnected(EngineConnection connection) {}
            };
            engine.addConnectionListener(listener);
            engine.removeConnectionListener(this);
            engine.connect();
            engine.send(new ClearQueueCommand());
        }
        engine.waitForCompletion();
                
        synchronized (engine) {
            engine.addConnectionListener(this);
            engine.removeConnectionListener(listener);
        }
        pendingUpdate = true;

        verifier.resetStatuses();

        syncedVersion = 0;
        return engine.isConnected();
    }

    /* simulation & verification */

    private void stopSimulation() {
        // Zeroing syncedVersion first means the next ensureSynchronized reconnects and resends
        // even when the document has not changed.
        syncedVersion = 0;
        synchronized (engine) {
            if (engine.isConnected()) {
                engine.send(new StopEngineCommand());
                engine.disconnect();
            }
        }

        engine.waitForCompletion();
    }

    private boolean isEngineRunning() {
        return engine.isConnected();
    }

    /**
     * Connects if needed, sends the document and returns true without waiting for the answer; it
     * returns false when no connection could be made. busy blocks the tab listener until the
     * engine replies. syncedVersion takes the version captured before sending, and only on an OK
     * status, so edits made while waiting still count as unsynced.
     */
    private boolean startVerification() {
        if(!resetEngine()) {
            return false;
        }
        
        TalvitecDocument document = getDocument();
        final int version = document.version;
        busy = true;
        engine.send(new Response(document) {
                protected void onResult(Status status) {
                    if (status == Status.OK) {
                        syncedVersion = version;
                    }
                    busy = false;
                }
            });
        verifier.resetStatuses();
        return true;
    }

    /**
     * Commits edits, and when the document has changed since the last passing check, sends it and
     * waits for the engine's answer. It returns false unless the status is OK, and on success
     * advances verifiedModelVersion. Unlike startVerification, it leaves syncedVersion alone.
     */
    private boolean syncVerifier() {
        systemEditor.commitEdits();
        if (verifiedModelVersion != getDocument().version) {
            resetEngine();
            
            // The holder collects the callback's outcome and stays null for any status other than
            // OK.
            final Holder result = new Holder();
            engine.send(new Response(getDocument()) {
                    protected void onResult(Status status) {
                        if (status == Status.OK) result.setValue(Boolean.TRUE);
                    }
                });
            engine.waitForCompletion();
            if (result.value == null) return false;
            verifiedModelVersion = getDocument().version;
        }
        return true;
    }

}

package unnamed;

import com.talvitec.gui.Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.PlainDocument;

/**
 * Listens to the query and comment documents of every item it creates or loads, so typing in
 * either text area reaches the status methods at the end of the class.
 */
public final class QueryPanel extends JPanel implements DocumentListener, Editable
{
    public JPanel overviewPanel;
    public JList queryList;
    public QueryListModel queryModel;
    public JScrollPane queryListScroll;
    public JButton insertButton;
    public JButton removeButton;
    public JButton checkButton;
    public JButton commentsButton;
    /**
     * Toggled by commentsButton; when true each overview row shows getOverviewText, otherwise
     * getCommentText.
     */
    public boolean showComments = true;
    public JPanel buttonPanel;
    public JTextArea queryArea;
    public JScrollPane queryAreaScroll;
    public JTextArea commentArea;
    public JScrollPane commentAreaScroll;
    public JList statusList;
    /**
     * Lines are only appended, through addStatus; the status renderer colours some of them by
     * matching their exact text.
     */
    public DefaultListModel statusModel;
    public JScrollPane statusScroll;
    private JMenuBar menuBar;
    private JMenu queryMenu;
    /** File chooser for loading and saving queries. Filtering is based on
     * the file extension "q".
     */
    public FileChooser fileChooser;
    /** Convenience dummy document that replaces the input field document
     * when no queries are to be edited.
     */
    public PlainDocument emptyDocument;

    /**
     * buildLayout creates the model, whose initializer already holds one empty query, and ends by
     * selecting row 0, so a new panel starts with that query open for editing.
     */
    public QueryPanel(JFrame frame)
    {
	emptyDocument = new PlainDocument();

	buildLayout();

	fileChooser = new FileChooser(frame, "TALVITEC Queries File");
	fileChooser.addFilter(new FileExtensionFilter("q",
	    "TALVITEC Queries File"));
    }

    /**
     * A single mode allows one selected row, so getNonEmptyQueries then returns at most one item.
     */
    public final void updateSelectionMode(ModelOptions options)
    {
	queryList.getSelectionModel().setSelectionMode
	    (options.mode.isSingle() ? ListSelectionModel.SINGLE_SELECTION :
				  ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Goes through setStatus so that each row fires a contents-changed event and its icon is
     * redrawn.
     */
    public final void resetStatuses()
    {
	// status 4 marks a query as not checked
	for(int i = 0; i < queryModel.size(); i++)
	    queryModel.setStatus(i, 4);
    }

    /**
     * The file name is cleared first, so a read that throws leaves no save target; it is set again
     * only after a successful read of a file: URL.
     */
    public final void loadQueries(URL url)
    throws IOException
    {
	fileChooser.setFileName(null);
	
	// readQueries has already disabled the editors, so they come back on only when at least one
	// query was read.
	if(queryModel.readQueries(url) > 0)
	{
	    queryArea.setEnabled(true);
	    commentArea.setEnabled(true);
	    queryList.setSelectedIndex(0);

	    // Items read from a file are built directly rather than through insertQuery, so this loop
	    // attaches the listeners that insertQuery would otherwise add.
	    QueryItem h;
	    for(int i = 0; i < queryModel.size(); i++)
	    {
		h = (QueryItem)queryModel.elementAt(i);
		h.queryDocument.addDocumentListener(this);
		h.commentDocument.addDocumentListener(this);
	    }
	}

	// Other protocols leave the name empty, so a later Save goes through confirmSaveAs.
	if(url.getProtocol().equals("file"))
	    fileChooser.setFileName(url.getFile());
    }

    private void confirmSaveAs()
    {
	// Saving happens only after a file is chosen. The overwrite prompt appears only when hasFile
	// reports true, and declining it cancels the save and keeps the file from before.
	String path = fileChooser.getPath();
	if(fileChooser.showDialog("Save Queries As") &&
	   (!fileChooser.hasFile() ||
	    Main.choiceError.ask("Overwrite " + fileChooser.getFileName())))
	    saveQueries();
	else
	    fileChooser.setFileName(path);
    }

    /**
     * Writes to whatever file the chooser currently names. The stream is closed in finally even
     * when writing fails, and any IOException from opening, writing or closing ends in the same
     * error dialog.
     */
    public final void saveQueries()
    {
	try
	{
	    OutputStream os = fileChooser.openOutputStream();
	    try
	    {
		queryModel.writeQueries(os);
	    }
	    finally
	    {
		os.close();
	    }
	}
	catch(IOException e)
	{
	    Main.infoError.show("Error Saving Properties.");
	}
    }

    public final void addStatus(String s)
    {
        statusModel.addElement(s);
        // Scrolls to the newest line so the latest reply is always in view.
        statusList.ensureIndexIsVisible(statusModel.size() - 1);
    }

    /**
     * Shows the engine's reply to a query: the verdict sets the status and the status line, an
     * ERROR reply leaves the query unchecked with its message, trace states follow as lines.
     */
    public final void showResult(QueryItem item, Object result)
    {
	// The reply must be a String. For example, "NOT SATISFIED|s1|s2" sets status 2 and appends
	// "Property is not satisfied.", then "s1", then "s2".
	String[] lines = ((String)result).split("\\|");
	if(lines[0].equals("SATISFIED"))
	{
	    // The status is written straight into the item, not through setStatus, so no model event
	    // fires; the repaint at the end redraws the icon.
	    item.status = 1;
	    addStatus("Property is satisfied.");
	}
	else if(lines[0].equals("NOT SATISFIED"))
	{
	    item.status = 2;
	    addStatus("Property is not satisfied.");
	}
	else if(lines[0].equals("MAYBE SATISFIED"))
	{
	    item.status = 3;
	    addStatus("Property is maybe satisfied.");
	}
	else
	{
	    item.status = 4;
	    // substring(6) drops the first six characters, so "ERROR bad syntax" becomes "bad syntax".
	    addStatus(lines[0].substring(6)); // "ERROR <msg>"
	}

	for(int i = 1; i < lines.length; i++)
	    addStatus(lines[i]);
	queryList.repaint();
    }

    /**
     * checkButton gets no listener in this class; what it does comes entirely from the target.
     */
    public final void bindCheckButton(ButtonBarTarget target)
    {
	target.bindButton(checkButton);
    }

    /**
     * Items come in ascending index order from getSelectedIndices. Queries that are empty or
     * whitespace-only are left out, and an empty selection gives an empty Vector.
     */
    public final Vector getNonEmptyQueries()
    {
	QueryItem h;
	int[] selection = queryList.getSelectedIndices();
	Vector ret = new Vector();

	for(int i = 0; i < selection.length; i++)
	{
	    if((h = (QueryItem)queryModel.elementAt(selection[i])).
		getQueryText().trim().length() > 0)
		ret.addElement(h);
	}
	
	return ret;
    }

    private void buildLayout()
    {
	setLayout(new BorderLayout());

	queryModel = new QueryListModel();
	queryList = new JList(queryModel);
	queryList.setBackground(getBackground());
	queryList.setVisibleRowCount(8);
	queryList.setCellRenderer(new QueryCellRenderer());
	// When the selection is cleared, getSelectedIndex is -1 and elementAt throws; the catch
	// swallows that, so the text areas keep whatever documents they had.
	queryList.addListSelectionListener(new ListSelectionListener()
	{
	    public final void valueChanged(ListSelectionEvent e)
	    {
		try
		{
		    QueryItem h = (QueryItem)queryModel.elementAt
			(queryList.getSelectedIndex());
		    queryArea.setDocument(h.queryDocument);
		    commentArea.setDocument(h.commentDocument);
		}
		catch(ArrayIndexOutOfBoundsException aiobe) { }
	    }
	});
	queryListScroll = new JScrollPane(queryList);

	insertButton = new JButton("Insert");
	insertButton.setToolTipText("Insert new query.");
	// With no selection a new query is appended. Otherwise it is inserted at the selected index
	// and pushes the old row down: with row 2 of 5 selected, the new item becomes row 2 and the
	// old one row 3.
	insertButton.addActionListener(new ActionListener()
	{
	    public final void actionPerformed(ActionEvent e)
	    {
		int sel;
		if((sel = queryList.getSelectedIndex()) == -1)
		{
		    QueryItem h = queryModel.appendQuery();
		    sel = queryModel.indexOf(h);
		}
		else
		    queryModel.insertQuery(sel);

		// Clearing first forces a selection event even when sel is already selected, so the areas
		// switch to the new item's documents.
		queryList.clearSelection();
		queryList.setSelectedIndex(sel);
		queryList.ensureIndexIsVisible(sel);
		// Re-enabled because removing the last query or a failed load may have turned the editors
		// off.
		queryArea.setEnabled(true);
		commentArea.setEnabled(true);
	    }
	});
	removeButton = new JButton("Remove");
	removeButton.setToolTipText("Delete selected query.");
	// With no selection, removeElementAt(-1) throws and the catch turns the click into a no-op.
	removeButton.addActionListener(new ActionListener()
	{
	    public final void actionPerformed(ActionEvent e)
	    {
		try
		{
		    int sel = queryList.getSelectedIndex();
		    queryModel.removeElementAt(sel);
		    // Removing the last row moves the selection up one: with 3 rows, removing index 2
		    // leaves 2 rows and selects index 1. Removing the only row gives -1.
		    if(sel == queryModel.size()) sel--;
		    if(sel < 0)
		    {
			queryArea.setEnabled(false);
			queryArea.setDocument(emptyDocument);
			commentArea.setEnabled(false);
			commentArea.setDocument(emptyDocument);
		    }
		    queryList.setSelectedIndex(sel);
		}
		catch(ArrayIndexOutOfBoundsException aiobe) { }
	    }
	});
	checkButton = new JButton("Check");
	checkButton.setToolTipText("Model check selected queries.");
	commentsButton = new JButton("Comments");
	commentsButton.setToolTipText("Display comments in overview.");
	// Only the rendering changes, not the model, so the list must be repainted by hand.
	commentsButton.addActionListener(new ActionListener()
	{
	    public final void actionPerformed(ActionEvent e)
	    {
		showComments = !showComments;
		commentsButton.setText(showComments ? "Comments" : "Queries");
		commentsButton.setToolTipText(showComments ?
		    "Display comments in overview." :
		    "Display queries in overview.");
		queryList.repaint();
	    }
	});

	// A single column with as many rows as there are buttons.
	buttonPanel = new JPanel(new GridLayout(0, 1));
	buttonPanel.add(checkButton);
	buttonPanel.add(insertButton);
	buttonPanel.add(removeButton);
	buttonPanel.add(commentsButton);
	buttonPanel.setBorder(new EmptyBorder(6, 6, 5, 5));

	// The list scroll pane fills and takes all the extra space, and RELATIVE makes it the
	// next-to-last cell of the row. The button panel then ends the row at its natural size.
	overviewPanel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.gridwidth = GridBagConstraints.RELATIVE;
	overviewPanel.add(queryListScroll, gbc);
	gbc.weightx = 0.0;
	gbc.weighty = 0.0;
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	overviewPanel.add(buttonPanel, gbc);
	overviewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
	    createEmptyBorder(), "Overview"));


	queryArea = new JTextArea();
	queryArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
	queryAreaScroll = new JScrollPane(queryArea);
	commentArea = new JTextArea();
	commentArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
	commentAreaScroll = new JScrollPane(commentArea);

	statusModel = new DefaultListModel();
	statusList = new JList(statusModel);
	statusList.setVisibleRowCount(4);
	statusList.setBackground(Color.white);
	// Colours by exact text, so these strings must match those passed to addStatus by showResult
	// and by other callers; lines starting with "Established" are grey.
	statusList.setCellRenderer(new DefaultListCellRenderer()
	{
	    public final Component getListCellRendererComponent(JList list,
		Object value, int index, boolean isSelected, boolean cellHasFocus)
	    {
		super.getListCellRendererComponent(list, value, index, isSelected,
		    cellHasFocus);
		setBackground(Color.white);
		if(value != null)
		{
		    setBackground(list.getBackground());
		    if(((String)value).equals("Property is not satisfied.") ||
		       ((String)value).equals("Operation cancelled!"))
			setForeground(Color.red);
		    if(((String)value).equals("Property is satisfied."))
			setForeground(Color.green.darker());
		    if(((String)value).equals("Property is maybe satisfied."))
		        setForeground(Color.yellow.darker());
		    if(((String)value).startsWith("Established"))
			setForeground(new Color(130, 130, 130));

		    queryList.repaint();
		}

		return this;
	    }
	});
	statusList.setMaximumSize(new Dimension(1200, 100));
	statusScroll = new JScrollPane(statusList);

	// Two equal rows, query above comment; queryInfoPanel below likewise gives the overview and
	// the editors equal halves.
	JPanel tmp = new JPanel(new GridLayout(2, 1));
	JPanel queryPanel = new JPanel(new BorderLayout());
	queryPanel.add(queryAreaScroll, BorderLayout.CENTER);
	queryPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
	    createEmptyBorder(), "Query"));
	JPanel commentPanel = new JPanel(new BorderLayout());
	commentPanel.add(commentAreaScroll, BorderLayout.CENTER);
	commentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
	    createEmptyBorder(), "Comment"));
	tmp.add(queryPanel); tmp.add(commentPanel);

	JPanel queryInfoPanel = new JPanel(new GridLayout(2, 1));
	queryInfoPanel.add(overviewPanel);
	queryInfoPanel.add(tmp);
	queryInfoPanel.setBorder(new EmptyBorder(12, 12, 11, 11));
	
	JPanel statusPanel = new JPanel(new BorderLayout());
	statusPanel.add(statusScroll, BorderLayout.CENTER);
	statusPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
	    createEmptyBorder(), "Status"));
	JPanel tmp2 = new JPanel(new BorderLayout());
	tmp2.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
	tmp2.add(statusPanel, BorderLayout.CENTER);
	JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
	    false, queryInfoPanel, tmp2);
	splitPane.setOneTouchExpandable(true);
	add(splitPane, BorderLayout.CENTER);
	// Fires the selection listener, so the text areas get the initial empty query's documents.
	queryList.setSelectedIndex(0);
    }

    /**
     * The query menu is taken to be the fourth top-level element of the bar; the bar must already
     * hold at least four, and that element must be a JMenu, or the cast fails. Four items are
     * appended to it.
     */
    public final void addMenus(JMenuBar b)
    {
        menuBar = b;

        queryMenu = (JMenu)menuBar.getSubElements()[3];
        JMenuItem m = queryMenu.add(new JMenuItem("New Queries"));
        m.setMnemonic('N');
        m.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent aev)
            {
                fileChooser.reset();

                // The one empty query is made through appendQuery, so it carries this panel's
                // document listeners.
                queryModel.removeAllElements();
                queryModel.appendQuery();
                queryList.setSelectedIndex(0);
                queryArea.setEnabled(true);
		commentArea.setEnabled(true);
            }
        });
        
        m = queryMenu.add(new JMenuItem("Open Queries..."));
        m.setMnemonic('O');
        m.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent aev)
            {
                if(fileChooser.showDialog("Open Queries"))
		{
                    try
                    {
                        // Builds a file: URL from the chosen path, so loadQueries also records it
                        // as the save target.
                        loadQueries(new URL("file:" + fileChooser.getPath()));
                    }
                    catch(Exception e)
                    {
                        // A failed load leaves the list empty and the editors off, as after
                        // removing the last query; the path was already cleared by loadQueries.
                        queryModel.removeAllElements();
                        queryArea.setEnabled(false);
                        queryArea.setDocument(emptyDocument);
                        commentArea.setEnabled(false);
                        commentArea.setDocument(emptyDocument);
                        Main.infoError.show("Error while loading query file: "
                            + e.getMessage());
                    }
                }
            }
        });
        
        m = queryMenu.add(new JMenuItem("Save Queries"));
        m.setMnemonic('S');
        // Both save items stay disabled while Main.demo is set.
        m.setEnabled(!Main.demo);
        m.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                // Writes straight to the known file; without one it falls back to the Save As
                // dialog.
                if(fileChooser.hasFile())
                    saveQueries();
                else
                    confirmSaveAs();
            }
        });
        
        m = queryMenu.add(new JMenuItem("Save Queries As..."));
        m.setMnemonic('A');
        m.setEnabled(!Main.demo);
        m.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent aev)
            {
                confirmSaveAs();
            }
        });
    }

    public final void changedUpdate(DocumentEvent e)
    {
	// Uses the selected index because documents reach the text areas only through selection, so
	// the edited document belongs to the selected row.
	queryModel.setStatus(queryList.getSelectedIndex(), 4);
    }

    public final void insertUpdate(DocumentEvent e)
    {
	queryModel.setStatus(queryList.getSelectedIndex(), 4);
    }

    public final void removeUpdate(DocumentEvent e)
    {
	queryModel.setStatus(queryList.getSelectedIndex(), 4);
    }

    /** List model for QueryItem objects that also reads and writes query
     * files and keeps the status of each query.
     */
    final class QueryListModel extends DefaultListModel
    {
        // initialize with a single empty query
	{
	    // Runs when the model is built, so the model never starts empty; insertQuery only needs
	    // QueryPanel.this, which already exists.
	    appendQuery();
	}

	public final void setStatus(int q, int status)
	{
	    ((QueryItem)elementAt(q)).status = status;
	    // Without this event the list would not redraw the row's status icon.
	    fireContentsChanged(this, q, q);
	}

	public final int readQueries(URL url)
	throws IOException
	{
	    QueryItem h;
	    BufferedReader r = new BufferedReader(new InputStreamReader(url.
		openStream()));
	    
	    try
	    {
		String str, nl = "\n";
		removeAllElements();
		// No query is selected now, so the editors are off, with emptyDocument in place of the
		// removed queries, until loadQueries selects one; a read that finds no query or fails
		// below leaves them so.
		queryArea.setEnabled(false);
		queryArea.setDocument(emptyDocument);
		commentArea.setEnabled(false);
		commentArea.setDocument(emptyDocument);

		while(r.ready())
		{
		    // read a single line. check for empty line or comment line
		    if((str = r.readLine()).length() > 0 && !str.startsWith("//"))
		    {
			// found a query. see if it is preceeded by a comment.
			StringBuffer commentBuffer = new StringBuffer();
			if(str.equals("/*"))
			{
			    // skip comment header, then read until comment trailer found
			    String c;
			    if(!(c = r.readLine()).equals("*/"))
			    {
				// found first line of comment text
				commentBuffer.append(c);
				while(!(c = r.readLine()).equals("*/"))
				    commentBuffer.append(nl).append(c);
			    }
			    str = r.readLine(); // read query
			}

			// read query string. query may be split among lines
			StringBuffer querybuf = new StringBuffer();
			// After a comment block this marker stands for an empty query, which is how
			// writeQueries stores blank queries.
			if(!str.equals("//NO_QUERY"))
			{
			    // A trailing backslash continues the query: it is dropped and replaced by a
			    // newline, and the next line is read.
			    while(str.endsWith("\\"))
			    {
				querybuf.append(str.substring(0,
				    str.length() - 1)).append(nl);
				str = r.readLine();
			    }

			    querybuf.append(str);
			}

			// instantiate query and comment object
			h = new QueryItem();
			h.setCommentText(new String(commentBuffer));
			h.setQueryText(new String(querybuf));
			addElement(h);
		    }
		}
	    }
	    finally
	    {
		r.close();
	    }

	    return size();
	}

	/**
	 * Produces the format readQueries expects. Every item gets a comment block, even an empty one,
	 * which reads back as an empty comment. A whitespace-only query is written as "//NO_QUERY" and
	 * reads back as empty. Each newline in a query becomes a trailing backslash, so "a\nb" is
	 * written as the lines "a\" and "b". The header line begins with //, so the reader skips it.
	 * The stream is flushed but not closed; saveQueries closes it.
	 */
	public final void writeQueries(OutputStream os) throws IOException
	{
	    QueryItem h;
	    String str, nl ="\n";
	    OutputStreamWriter w = new OutputStreamWriter(os);
	    int start = 0, end = 0;

	    w.write("//This file was generated from " + Main.VERSION + nl);

	    for(int i = 0; i < size(); i++)
	    {
		h = (QueryItem)elementAt(i);
		w.write(nl + "/*" + nl);
		w.write(h.getCommentText() + nl);
		w.write("*/" + nl);
		
		if((str = h.getQueryText()).trim().equals(""))
		    str = "//NO_QUERY";
				
		start = 0;
		// Walks the query one newline at a time, writing each piece with the continuation
		// backslash; the final piece is written after the loop without one.
		end = str.indexOf('\n');

		while(end > -1)
		{
		    w.write(str.substring(start, end) + "\\" + nl);
		    start = end + 1;
		    end = str.indexOf('\n', start);
		}

		w.write(str.substring(start) + nl);
	    }

	    w.flush();
	}
	
	public final QueryItem appendQuery()
	{
	    return insertQuery(size());
	}

	public final QueryItem insertQuery(int where)
	{
	    QueryItem h = new QueryItem();
	    // Attaching here means edits to queries added by Insert, New or the initializer mark their
	    // rows unchecked.
	    h.queryDocument.addDocumentListener(QueryPanel.this);
	    h.commentDocument.addDocumentListener(QueryPanel.this);
	    insertElementAt(h, where);
	    return h;
	}
    }

    /**
     * One panel is reused for every row, so each call must overwrite every field it set on the
     * previous row.
     */
    final class QueryCellRenderer extends JPanel implements ListCellRenderer
    {
	public JLabel indexLabel;
	public JTextField queryField;
	public ImageIcon selectedIcon;
	public JLabel iconLabel;
	public ImageIcon okIcon;
	public ImageIcon notOkIcon;
	public ImageIcon unknownIcon;

	public QueryCellRenderer()
	{
	    super(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    c.gridheight = GridBagConstraints.REMAINDER;

	    URL i;
	    // Icons come from the system class loader; a missing resource leaves the icon null, and
	    // the label then shows none.
	    i = ClassLoader.getSystemResource("com/talvitec/resource/images/selectedQuery.gif");
	    selectedIcon = (i == null ? null : new ImageIcon(i));
	    i = ClassLoader.getSystemResource("com/talvitec/resource/images/queryUnknown.gif");
	    unknownIcon = (i == null ? null : new ImageIcon(i));
	    i = ClassLoader.getSystemResource("com/talvitec/resource/images/queryOkay.gif");
	    okIcon = (i == null ? null : new ImageIcon(i));
	    i = ClassLoader.getSystemResource("com/talvitec/resource/images/queryNotOkay.gif");
	    notOkIcon = (i == null ? null : new ImageIcon(i));

	    indexLabel = new JLabel();
	    indexLabel.setPreferredSize(new Dimension(48, 20));
	    indexLabel.setHorizontalAlignment(SwingConstants.RIGHT);

	    queryField = new JTextField()
	    {
	        { setFont(new Font("Monospaced", Font.PLAIN, 12)); }

	        public final void setText(String str)
	        {
		    // Text is cut to the columns that fit the field's current width. For example, width
		    // 400 with column width 8 gives 50 columns, so a 60-character text shows its first 49.
		    // Before layout the width is 0, so the call returns and the old text stays.
		    str = str.replace('\n', ' '); // cheap transform of text.

		    int columns;
		    if((columns = Math.round(getWidth() /
				getColumnWidth())) == 0)
			return;

		    setColumns(columns);

		    if(str.length() > columns)
			super.setText(str.substring(0, columns - 1)); // cut off text.
		    else
			super.setText(str);
	    	}

            	// A preferred width of 0 lets GridBagLayout size the field from its weight alone,
            	// not from its text.
            	public final Dimension getPreferredSize()
            	{
                    return new Dimension(0, 20);
            	}
	    };

	    iconLabel = new JLabel();
	    iconLabel.setIcon(unknownIcon);
	    iconLabel.setPreferredSize(new Dimension(20, 20));

	    // add components to the cell panel
	    c.gridwidth = 1;
	    c.anchor = GridBagConstraints.EAST;
	    add(indexLabel, c);
	    c.weightx = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.anchor = GridBagConstraints.CENTER;
	    add(queryField, c);
	    c.weightx = 0.0;
	    add(iconLabel, c);
	}

	public final Component getListCellRendererComponent(JList list,
	    Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
	   // The label shows the zero-based index, so the first row reads "P0".
	   setBackground(list.getBackground());

	   // transfer index
	   indexLabel.setText("P" + index);

	   // transfer query text
	   if(showComments)
	       queryField.setText
	           (((QueryItem)value).getOverviewText());
	   else
	       queryField.setText(((QueryItem)value).getCommentText());

	   // status codes: 1 okay, 2 not okay, 3 and 4 unknown
	   switch(((QueryItem)value).status)
	   {
	       // Any other status sets no icon, so the row keeps the icon left by the row painted
	       // before it.
	       case 1: iconLabel.setIcon(okIcon); break;
	       case 2: iconLabel.setIcon(notOkIcon); break;
	       case 3: iconLabel.setIcon(unknownIcon); break;
	       case 4: iconLabel.setIcon(unknownIcon); break;
	   }

	   // update UI
	   if(isSelected)
	   {
		// Only selected rows show selectedIcon beside their index; other rows have it cleared
		// below.
		indexLabel.setIcon(selectedIcon);
		indexLabel.setForeground(list.getSelectionForeground());
		queryField.setBackground(list.getSelectionBackground());
		queryField.setForeground(list.getSelectionForeground());
	   }
	   else
	   {
		indexLabel.setIcon(null);
		indexLabel.setForeground(list.getForeground());
		queryField.setBackground(Color.white);
		queryField.setForeground(list.getForeground());
	   }

	   // Lays the panel out again for this row's contents before the list paints it.
	   revalidate();

	   return this;
	}
    }
}

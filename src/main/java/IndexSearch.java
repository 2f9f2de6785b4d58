/*
 * Builds a Swing applet that searches prebuilt line indexes for a literal text or a regular
 * expression and lists each matching line as an HTML link to the file it came from. init builds
 * the form and derives the base directory for the links from the "location" parameter. The Search
 * handler checks the pattern and then calls search once for each index set the combo choice
 * selects. On first use, search has readFileSet load three lists for that set into map: file
 * names, end positions and lines. It then scans the lines and uses findIndex to turn a line
 * position into a file entry. The checkbox flags and the numMatch counter are shared state that
 * every search call reads or updates.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
Search for a pattern in the Java source code
*/
public class IndexSearch extends JApplet
{ 
    public void init()
    { 
        initComponents();
        // The parameter must contain "search2.htm", or indexOf returns -1 and substring throws;
        // for "dir/search2.htm" currentDir becomes "dir/".
        String docBaseName = getParameter("location");
        // Truncate name of this file to find default directory
        currentDir = docBaseName.substring(0,
            docBaseName.indexOf("search2.htm"));
        // The numbers given here are the Item.index values that jButtonSearchActionPerformed
        // tests: 0 Java only, 1 HTML only, 2 both, 3 and 4 a single set each.
        jComboBoxFiles.addItem(new Item("Java Source", 0));
        jComboBoxFiles.addItem(new Item("HTML Docs", 1));
        jComboBoxFiles.addItem(new Item("Java and HTML", 2));
        jComboBoxFiles.addItem(new Item("JMSL API", 3));
        jComboBoxFiles.addItem(new Item("Chart Programmers Guide", 4));
        getRootPane().setDefaultButton(jButtonSearch);
        jTextFieldPattern.setCaretPosition(0);
        jTextFieldPattern.requestFocus();
        // Create a map for getting ArrayLists of strings and files indexs
        map = new HashMap(18);
        // A null value marks a set as not yet loaded, which makes search call readFileSet for it.
        map.put("java", null);
        map.put("html", null);
        map.put("api", null);
        map.put("cpg", null);
    }
    
    
    /**
     * Builds the form: a grid of prompts, pattern field, file choice and two option boxes at the
     * top, then the Search button, the scrolling result pane and a status label below it.
     */
    private void initComponents() {
        jPanelTop = new javax.swing.JPanel();
        jLabelPattern = new javax.swing.JLabel();
        jTextFieldPattern = new javax.swing.JTextField();
        jLabelFiles = new javax.swing.JLabel();
        jComboBoxFiles = new javax.swing.JComboBox();
        jLabelBlank1 = new javax.swing.JLabel();
        jCheckBoxCase = new javax.swing.JCheckBox();
        jLabelBlank2 = new javax.swing.JLabel();
        jCheckBoxExpr = new javax.swing.JCheckBox();
        jPanelCenter = new javax.swing.JPanel();
        jButtonSearch = new javax.swing.JButton();
        jScrollPane = new javax.swing.JScrollPane();
        jEditorPaneResults = new javax.swing.JEditorPane();
        jLabelInfo = new javax.swing.JLabel();

        // The grid fills row by row in add order, so the blank labels are what keep both
        // checkboxes in the right-hand column.
        jPanelTop.setLayout(new java.awt.GridLayout(4, 2));

        jPanelTop.setBorder(new javax.swing.border.EtchedBorder());
        jLabelPattern.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelPattern.setText("Enter search pattern: ");
        jPanelTop.add(jLabelPattern);

        jTextFieldPattern.setMaximumSize(new java.awt.Dimension(0, 0));
        jTextFieldPattern.setPreferredSize(new java.awt.Dimension(100, 20));
        jPanelTop.add(jTextFieldPattern);

        jLabelFiles.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelFiles.setText("Files to search: ");
        jPanelTop.add(jLabelFiles);

        jComboBoxFiles.setMaximumRowCount(5);
        jPanelTop.add(jComboBoxFiles);

        jPanelTop.add(jLabelBlank1);

        jCheckBoxCase.setText("Ignore Case");
        jCheckBoxCase.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxCaseActionPerformed(evt);
            }
        });

        jPanelTop.add(jCheckBoxCase);

        jPanelTop.add(jLabelBlank2);

        jCheckBoxExpr.setText("Use Regular Expressions");
        jCheckBoxExpr.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxExprActionPerformed(evt);
            }
        });

        jPanelTop.add(jCheckBoxExpr);

        getContentPane().add(jPanelTop, java.awt.BorderLayout.NORTH);

        jPanelCenter.setLayout(new java.awt.BorderLayout());

        jButtonSearch.setText("Search");
        jButtonSearch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSearchActionPerformed(evt);
            }
        });

        jPanelCenter.add(jButtonSearch, java.awt.BorderLayout.NORTH);

        jScrollPane.setMaximumSize(new java.awt.Dimension(0, 0));
        jScrollPane.setMinimumSize(new java.awt.Dimension(0, 0));
        jScrollPane.setPreferredSize(new java.awt.Dimension(503, 243));
        jEditorPaneResults.setEditable(false);
        // HTML content makes the anchors built by search show as links, and a non-editable
        // JEditorPane is what lets clicks on them raise hyperlink events.
        jEditorPaneResults.setContentType("text/html");
        jEditorPaneResults.setRequestFocusEnabled(false);
        jEditorPaneResults.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
            public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
                jEditorPaneResultsHyperlinkUpdate(evt);
            }
        });

        jScrollPane.setViewportView(jEditorPaneResults);

        jPanelCenter.add(jScrollPane, java.awt.BorderLayout.CENTER);

        jLabelInfo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelInfo.setText("Enter search pattern and press Search");
        jLabelInfo.setBorder(new javax.swing.border.EtchedBorder());
        jPanelCenter.add(jLabelInfo, java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanelCenter, java.awt.BorderLayout.CENTER);

    }
    
    private void jEditorPaneResultsHyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
        // Only clicks count; hover enter and exit events are ignored.
        if(evt.getEventType() !=
                javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        jLabelInfo.setText(evt.getURL().toString());
        // Opens the clicked file in a new browser window through the applet context.
        getAppletContext().showDocument(evt.getURL(), "_blank");
    }
    
    private void jCheckBoxExprActionPerformed(java.awt.event.ActionEvent evt) {
        // Toggles instead of reading the checkbox, so the flag tracks the box only because both
        // start unchecked and false and each click fires one event.
        regExp = ! regExp;
    }
    private void jCheckBoxCaseActionPerformed(java.awt.event.ActionEvent evt) {
        ignoreCase = ! ignoreCase;
    }
    private void jButtonSearchActionPerformed(java.awt.event.ActionEvent evt) {
        showStatus("Searching....");
        jButtonSearch.setEnabled(false);
        StringBuffer sb = new StringBuffer();
        String expr = jTextFieldPattern.getText();
        // Compiling here first means search can later compile the same text without a syntax error
        // halfway through the results.
        if(regExp) { // Validate the expression up front
            try {
                Pattern.compile(expr);
            }
            catch(PatternSyntaxException e) {
                jEditorPaneResults.setText("Regular expression pattern error:<br>" +
                    e.getMessage());
                jButtonSearch.setEnabled(true);
                jLabelInfo.setText("Enter search pattern and press Search");
                showStatus("Regular expression pattern error.");
                return;
            }
        }
        // A blank or whitespace-only pattern returns before any search, leaving the previous
        // results and info text in place.
        if(expr.trim() == null || expr.trim().equals("")) {
            jButtonSearch.setEnabled(true);
            showStatus("Search complete.");
            return;
        }
        // Get Item object from combo box for number selected from list
        Item item = (Item)jComboBoxFiles.getSelectedItem();
        // Reset before the searches because search increments it, so choice 2 reports the Java and
        // HTML matches as one total.
        numMatch = 0;
        if(item.index == 0 || item.index == 2) {
            sb.append(search("java", expr));  // Java source
        }
        if(item.index == 1 || item.index == 2) {
            sb.append(search("html", expr));  // HTML docs
        }
        if(item.index == 3) {
            sb.append(search("api", expr));
        }
        if(item.index == 4) {
            sb.append(search("cpg", expr));
        }
        if(numMatch == 0) {
            jLabelInfo.setText("No matches to display.");
        }
        else {
            jLabelInfo.setText(numMatch+" matches displayed.");
        }
        jEditorPaneResults.setText("");
        jEditorPaneResults.setText(sb.toString());
        // Moves the caret to the start so the pane shows the first result, not the end of the
        // text.
        jEditorPaneResults.setCaretPosition(0);
        jButtonSearch.setEnabled(true);
        showStatus("Search complete.");
    }
    
    /**
    Search <code>ArrayList</code> of lines looking for an expression, 
    which may be case sensitive and/or a regular expression.
    @param prefix Prefix for the names of the three files 
    containing the lines to search, their URL's and their end locations.
    @param expr Expression to look for, which may be a regular expression
    if <code>regExp</code> is true and case insensitive if 
    <code>ignoreCase</code> is true.
    @return String to put in editor when search is complete.
    Includes links read from index, followed by the line containing a match,
    wrapped in <code>&lt;code&gt;</code> tags if this file is a Java source file.
    */
    private String search(String prefix, String expr)
    { 
        // Loads the set if needed, then tests every stored line in order and appends one link plus
        // line per match, so results follow index order.
        String fileName;
        int i;
        boolean match;
        // Replaced below when regExp is set; in literal mode it is never used.
        Pattern p = Pattern.compile(""); // Dummy
        // String of lines containing matches
        StringBuffer sb = new StringBuffer(); 
        // A loaded set stays cached in map for the applet's lifetime, so a later search for the
        // same prefix reads no files.
        if(map.get(prefix) == null) {
            readFileSet(prefix); // Read if not cached
        }
        ArrayList urls = (ArrayList)map.get(prefix+"url");
        ArrayList locs = (ArrayList)map.get(prefix+"loc");
        ArrayList lines = (ArrayList)map.get(prefix);
        if(regExp) { // Need a pattern object
            if(ignoreCase) {
                p = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
            }
            else {
                p = Pattern.compile(expr);
            }
        }
        // i is a position across all files of the set together, which findIndex maps back to the
        // file holding that line.
        for(i = 0; i<lines.size(); i++) {
            String line = (String)lines.get(i);
            match = false;
            if(! regExp) {
                if(ignoreCase) { 
                    // A case-insensitive match, not a regular expression
                    match = line.toUpperCase().
                        indexOf(expr.toUpperCase()) >= 0;
                }
                else { // A case-sensitive match, not a regular expression
                    match = line.indexOf(expr) >= 0;
                }
            }
            else { // A regular expression match
                Matcher m = p.matcher(line);
                // find matches anywhere in the line, so the expression need not cover the whole
                // line.
                match = m.find();
            }
            if(match) {
                numMatch++;
                // Drops the first three characters of the index entry, which must be at least that
                // long; an entry "abcdir/Foo.java" becomes "dir/Foo.java" and links to currentDir
                // plus that.
                fileName = (urls.get
                    (findIndex(i, locs)).toString()).substring(3);
                // The link text is the part after the last '/', or the whole name when there is
                // none, since lastIndexOf gives -1 and the substring starts at 0.
                sb.append("<a href="+currentDir+fileName+">"+
                    fileName.substring(fileName.lastIndexOf('/')+1)+"</a>"); 
                // Lines from Java files go inside code tags so they render in monospace.
                if(fileName.endsWith(".java")) {
                    sb.append(": &nbsp;&nbsp;&nbsp;&nbsp;<code>"+
                        line+"</code><br>");
                }
                else {
                    sb.append(": &nbsp;&nbsp;&nbsp;&nbsp;"+
                        line+"<br>");
                }
            }
        }
        return sb.toString();
    }
    
    /**
    Read a file named <code><i>prefix</i>files.idx</code> to get an 
    <code>ArrayList</code> of file names and an <code>ArrayList</code>  
    of end locations and a file named <code><i>prefix</i>files.dat</code> 
    to get an <code>ArrayList</code> of lines.    
    Put these three <code>ArrayList</code> objects into a 
    <code>HashMap</code> with keys given by <code><i>prefix</i>url</code>, 
    <code><i>prefix</i>loc</code>,
    and <code><i>prefix</i></code>, respectively.
    @param prefix Prefix for the names of the files containing the lines.
    */
    private void readFileSet(String prefix)
    { 
        // The lists are created outside the try so that even after an IOException whatever was
        // read gets stored, and the set is not loaded again.
        ArrayList urls = new ArrayList();
        ArrayList locs = new ArrayList();
        ArrayList lines = new ArrayList();
        try {
            String linesFile = prefix+"files.dat";
            String catalogFile = prefix+"files.idx";
            boolean finished;
            String inline;
            finished = false;
            BufferedReader br;
            // The resource name is resolved relative to this class through its class loader.
            InputStream istrm = getClass().getResourceAsStream(catalogFile);
            br = new BufferedReader(new InputStreamReader(istrm));
            while(! finished) {
                try {
                    inline = br.readLine();
                    if(inline == null) { // End of file
                        finished = true;
                        br.close();
                    }
                    else {
                        // Each catalog line holds a file name, a comma and that file's end
                        // position; spaces around the number are trimmed before parsing.
                        String[] fields = inline.split(",");
                        urls.add(fields[0]);
                        locs.add(Integer.valueOf(fields[1].trim()));
                    }
                }
                catch(EOFException e) {
                    finished = true;
                    br.close();
                }
                catch(ArrayIndexOutOfBoundsException e)
                { // Only reason is end of data, blank line
                    finished = true;
                    br.close();
                }
            } 
            // Line order in the .dat file must match the positions listed in the catalog, because
            // findIndex relies on it.
            istrm = getClass().getResourceAsStream(linesFile);
            br = new BufferedReader(new InputStreamReader(istrm));
            finished = false;
            while(! finished) {
                try {
                    inline = br.readLine();
                    if(inline == null) { // End of file
                        finished = true;
                        br.close();
                    }
                    else {
                        lines.add(inline);
                    }
                }
                catch(EOFException e) {
                    finished = true;
                    br.close();
                }
            } 
        } 
        catch(IOException e) {
            e.printStackTrace(); 
        } 
        // Stored even when reading failed, replacing the null marker so search finds non-null
        // lists.
        map.put(prefix+"url", urls); 
        map.put(prefix+"loc", locs); 
        map.put(prefix, lines);
    }
    
    /**
    Do a linear search to find the index of pos in the end of file locations.
    */
    private int findIndex(int pos, ArrayList locs)
    { 
        // Expects locs ascending, each value the last line position of one file, and returns the
        // first file whose end is at or after pos; with locs [9, 24], pos 9 gives 0, pos 10 gives
        // 1 and pos 30 falls through to 1. An empty locs returns -1.
        int i;
        for(i = 0; i<locs.size(); i++) {
            if(pos <= ((Integer)locs.get(i)).intValue()) {
                return i;
            }
        }
        return locs.size()-1;
    }
    
    // Local class to provide toString
    private class Item
    {int index;
        /**
         * Text shown in the combo box through toString; index selects which sets are searched.
         */
        String title;
        Item(String title, int index)
        { 
            this.index = index;
            this.title = title;
        }
        public String toString()
        { 
            return title; 
        }
    }
    
    /**
     * Both flags start false to match the unchecked boxes and change only through the checkbox
     * handlers.
     */
    private boolean ignoreCase = false;
    private boolean regExp = false;
    /**
     * Running match count for one Search click, updated across every search call made for it.
     */
    private int numMatch = 0;
    /**
     * Put in front of each file name in the result links.
     */
    private String currentDir;
    /**
     * For each prefix, the key prefix holds the lines, prefix+"url" the file names and
     * prefix+"loc" the end positions.
     */
    private HashMap map; // Map of ArrayList objects
    private javax.swing.JTextField jTextFieldPattern;
    private javax.swing.JCheckBox jCheckBoxExpr;
    private javax.swing.JLabel jLabelInfo;
    private javax.swing.JEditorPane jEditorPaneResults;
    private javax.swing.JLabel jLabelBlank1;
    private javax.swing.JPanel jPanelCenter;
    private javax.swing.JButton jButtonSearch;
    private javax.swing.JCheckBox jCheckBoxCase;
    private javax.swing.JLabel jLabelBlank2;
    private javax.swing.JComboBox jComboBoxFiles;
    private javax.swing.JLabel jLabelFiles;
    private javax.swing.JLabel jLabelPattern;
    private javax.swing.JPanel jPanelTop;
    private javax.swing.JScrollPane jScrollPane;
}

/*
 * JUnit tests that drive an IndexSearch applet as a user would, by reading its private Swing
 * components through reflection. setUp gives the applet a dynamic proxy that serves as both its
 * stub and its context: it answers the "location" parameter with a file URL for search2.htm and
 * records every show* call in calls. Each test fills in the pattern field, picks a file set in the
 * combo box and clicks Search. It then checks the result pane's HTML, the href links in it, the
 * info label and the recorded context calls.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
Drive the applet through its own components, as its host joins it
*/
public class IndexSearchTest
{ 
    @Before
    public void setUp() throws Exception
    { 
        // The file path is relative, so it resolves against the working directory, and the tests
        // must run from a directory that holds search2.htm.
        location = new File("search2.htm").toURI().toURL().toString();
        applet = new IndexSearch();
        // A single proxy implements both interfaces, so the context that getAppletContext hands
        // back is the same object, and its calls reach the same handler.
        applet.setStub((AppletStub)Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class[] {AppletStub.class, AppletContext.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if(m.getName().equals("getParameter")) {
                        // Only "location" gets a value; every other parameter reads as null.
                        return args[0].equals("location") ? location : null;
                    }
                    if(m.getName().equals("getAppletContext")) {
                        return proxy;
                    }
                    // Each call is logged as its name plus its argument list, for example
                    // "showDocument [url, _blank]", and the tests compare against exactly that
                    // text.
                    if(m.getName().startsWith("show")) { // showStatus, showDocument
                        calls.add(m.getName()+" "+Arrays.asList(args));
                    }
                    return null;
                }
            }));
        // init runs after setStub, so any stub or context call it makes reaches the handler.
        applet.init();
    }
    
    @Test
    public void searchesEachFileSet() throws Exception
    { 
        // names[set] is one file that the results for that set must link to; the same file appears
        // for more than one set.
        String[] names = {"IndexSearch.java", "search2.htm", "search2.htm",
            "IndexSearch.java", "README.md"};
        int[] counts = new int[5];
        for(int set = 0; set < 5; set++) {
            String html = search("Search", set);
            ArrayList links = links(html);
            counts[set] = links.size();
            assertTrue(html, html.contains(names[set]+"</a>"));
            assertEquals(counts[set]+" matches displayed.", label());
            // Sets 1 and 4 must show no <code> lines, and every other set must show some.
            assertEquals(set != 1 && set != 4, html.contains("<code>")); // .java lines
            for(int i = 0; i < links.size(); i++) { // Every link opens a file
                assertTrue(new File(new URL((String)links.get(i)).toURI()).exists());
            }
        }
        assertTrue(counts[0] > 0 && counts[1] > 0);
        // The matches for set 2 must add up to exactly those of sets 0 and 1 together.
        assertEquals(counts[0]+counts[1], counts[2]);
        assertTrue(calls.contains("showStatus [Search complete.]"));
    }
    
    @Test
    public void ignoreCaseMatchesTheOtherCase() throws Exception
    { 
        // The default search is case-sensitive, so the upper-case pattern finds nothing until
        // jCheckBoxCase is clicked. With jCheckBoxExpr also on, "PAT+ERN" must still match that
        // one line.
        search("SEARCH FOR A PATTERN", 3);
        assertEquals("No matches to display.", label());
        ((JCheckBox)field("jCheckBoxCase")).doClick();
        search("SEARCH FOR A PATTERN", 3);
        assertEquals("1 matches displayed.", label());
        ((JCheckBox)field("jCheckBoxExpr")).doClick();
        search("SEARCH FOR A PAT+ERN", 3);
        assertEquals("1 matches displayed.", label());
    }
    
    @Test
    public void regularExpressionsMatchAndReportErrors() throws Exception
    { 
        // Read as plain text, the anchored pattern finds nothing; it matches only after expression
        // mode is switched on.
        search("^Search \\w+", 3);
        assertEquals("No matches to display.", label());
        ((JCheckBox)field("jCheckBoxExpr")).doClick();
        search("^Search \\w+", 3);
        assertEquals("1 matches displayed.", label());
        // "[" opens a character class that never closes. The pane must show the error, the label
        // must fall back to its prompt, and Search must stay usable.
        String html = search("[", 3);
        assertTrue(html, html.contains("Regular expression pattern error:"));
        assertEquals("Enter search pattern and press Search", label());
        assertTrue(((JButton)field("jButtonSearch")).isEnabled());
    }
    
    @Test
    public void emptyPatternSearchesNothing() throws Exception
    { 
        // A pattern of only blanks counts as no pattern: no links, and the prompt label.
        assertEquals(0, links(search("   ", 2)).size());
        assertEquals("Enter search pattern and press Search", label());
        assertTrue(((JButton)field("jButtonSearch")).isEnabled());
        assertEquals(0, links(search("no line holds this", 2)).size());
        assertEquals("No matches to display.", label());
    }
    
    @Test
    public void clickOnLinkShowsDocument() throws Exception
    { 
        URL url = new URL((String)links(search("Search", 4)).get(0));
        JEditorPane pane = (JEditorPane)field("jEditorPaneResults");
        // ENTERED must not open a document. Only ACTIVATED puts the URL in the label and calls
        // showDocument with the _blank target.
        pane.fireHyperlinkUpdate(new HyperlinkEvent(pane,
            HyperlinkEvent.EventType.ENTERED, url));
        assertFalse(calls.toString().contains("showDocument"));
        pane.fireHyperlinkUpdate(new HyperlinkEvent(pane,
            HyperlinkEvent.EventType.ACTIVATED, url));
        assertEquals(url.toString(), label());
        assertTrue(calls.contains("showDocument ["+url+", _blank]"));
    }
    
    @Test
    public void lineAtEndBelongsToItsFile() throws Exception
    { 
        // Exactly two links are expected, and they must come in this order.
        ArrayList links = links(search("class IndexSearch", 0));
        assertEquals(2, links.size());
        assertTrue(((String)links.get(0)).endsWith("/IndexSearch.java"));
        assertTrue(((String)links.get(1)).endsWith("/IndexSearchTest.java"));
    }
    
    private String search(String pattern, int set) throws Exception
    { 
        ((JTextField)field("jTextFieldPattern")).setText(pattern);
        ((JComboBox)field("jComboBoxFiles")).setSelectedIndex(set);
        ((JButton)field("jButtonSearch")).doClick();
        return ((JEditorPane)field("jEditorPaneResults")).getText();
    }
    
    private ArrayList links(String html)
    { 
        ArrayList links = new ArrayList();
        // Captures each double-quoted href value in document order; hrefs in single quotes or
        // without quotes are not counted.
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while(m.find()) {
            links.add(m.group(1));
        }
        return links;
    }
    
    private String label() throws Exception
    { 
        return ((JLabel)field("jLabelInfo")).getText();
    }
    
    private Object field(String name) throws Exception
    { 
        // getDeclaredField sees only fields declared on IndexSearch itself, and it throws if a
        // component field is renamed.
        Field f = IndexSearch.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(applet);
    }
    
    private IndexSearch applet;
    private String location;
    private ArrayList calls = new ArrayList(); // Calls to the applet context
}

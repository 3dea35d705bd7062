/*
 * Splits the global declaration text and each template's declaration text into semicolon-ended
 * statements, and reports each one that does not start with a type word or that names nothing
 * besides type words.
 */
package unnamed;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import com.talvitec.model.core.TalvitecDocument;

/**
 * Checks that every statement of the global and local declarations declares something.
 */
public class DeclarationChecker extends DocumentChecker {
    private static final String TYPES = " clock chan int bool const urgent broadcast ";

    public void check(TalvitecDocument document, Vector problems) {
        TemplateRootElement root = (TemplateRootElement)document.getDocumentElement();
        check(root.getChildText("declaration"), "the global declarations", problems);
        for (Enumeration e = root.getChildElements("template"); e.hasMoreElements(); ) {
            Template template = (Template)e.nextElement();
            check(template.getChildText("declaration"), "template " + template.getName(), problems);
        }
    }

    private void check(String declarations, String where, Vector problems) {
        if (declarations == null) return;
        // Line comments are removed first, so semicolons inside them are not counted; text after
        // the last semicolon is not examined.
        String text = declarations.replaceAll("//.*", "");
        for (int start = 0, end; (end = text.indexOf(';', start)) >= 0; start = end + 1) {
            StringTokenizer words = new StringTokenizer(text.substring(start, end), " \t\n\r,=:[](){}<>+-*/!&|");
            boolean named = false;
            // Only the first word must be a type word, padded with spaces so that part of a word
            // such as "in" does not match "int"; "int x = 5" passes, "x = 5" fails because x is
            // not a type word.
            boolean typed = words.hasMoreTokens() && TYPES.indexOf(" " + words.nextToken() + " ") >= 0;
            while (words.hasMoreTokens()) {
                String word = words.nextToken();
                if (Character.isJavaIdentifierStart(word.charAt(0)) && TYPES.indexOf(" " + word + " ") < 0) named = true;
            }
            if (!typed || !named) problems.addElement("Bad declaration in " + where + ": " + text.substring(start, end).trim() + ";");
        }
    }
}

/*
 * Answers the same three XML queries by calling VTD-XML directly, so the library must be present
 * at compile and run time. Every public method parses the file anew and builds a VTDNav over it,
 * adding an AutoPilot for the XPath calls. getSoapHeadersAsStrings walks the children of the SOAP
 * Header and resolves each child's prefix with getPrefixURL, which restores the navigator cursor
 * when it is done. The only state kept across calls is the cache of compiled regular expressions
 * used by filter.
 */
package org.quadera.vtdfastxml;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.quadera.fastxml.FastXML;

public class StaticVTDFastXML implements FastXML {

    private static final int PARENT = 1;
    private static final int NAV_FIRST_CHILD = 2;
    private static final int NAV_NEXT_SIBLING = 4;
    private static final int TOKEN_STARTING_TAG = 0;
    private static final int TOKEN_ENDING_TAG = 1;
    private static final int TOKEN_ATTR_NAME = 2;
    private static final int TOKEN_ATTR_NS = 3;
    private static final int TOKEN_ATTR_VAL = 4;
    /**
     * Maps regex text to its compiled Pattern. Keys are held weakly, so an entry can disappear
     * once nothing else references that String, and a later call then recompiles it. All access
     * locks the map itself.
     */
    private final Map<String, Pattern> patternCache = new WeakHashMap<String, Pattern>(512);

    private boolean enabled = false;
    public boolean isEnabled() { return enabled; }

    /**
     * Nothing in this body can fail, so enabled is true for every constructed instance.
     */
    public StaticVTDFastXML() throws ClassNotFoundException, NoSuchMethodException {
        this.enabled = true;
    }

    public String extractAsStringUsingXPath(String filePath, String exprn, String[][] ns) {
        if(enabled) {
            try {
                VTDGen vg = new VTDGen();
                // The true argument turns on namespace awareness, which toElementNS and declared
                // prefixes rely on; a false return is rethrown by the catch below as the cause of
                // an IllegalStateException.
                if (!vg.parseFile(filePath, true)) {
                    throw new IllegalStateException("Error parsing : " + filePath);
                }
                VTDNav vn = vg.getNav();
                AutoPilot ap = new AutoPilot(vn);
                if(ns != null) {
                    for (String[] line : ns) {
                        // Each row is a prefix/URI pair; a row with fewer than two entries throws
                        // and is wrapped like any other failure.
                        ap.declareXPathNameSpace(line[0], line[1]);
                    }
                }
                ap.selectXPath(exprn);
                return ap.evalXPathToString();

            } catch (Exception e) {
                throw new IllegalStateException("Error selecting XPath : " + exprn + " over : " + filePath, e);
            }
        } else {
            throw new IllegalStateException("EasyVTD is not enabled - check if VTD-XML is available on the classpath");
        }
    }

    public boolean filter(String filePath, String exprn, String[][] ns, String regex) {
        if(enabled) {
            try {
                VTDGen vg = new VTDGen();
                if (!vg.parseFile(filePath, true)) {
                    throw new IllegalStateException("Error parsing : " + filePath);
                }
                VTDNav vn = vg.getNav();
                AutoPilot ap = new AutoPilot(vn);
                if(ns != null) {
                    for (String[] line : ns) {
                        ap.declareXPathNameSpace(line[0], line[1]);
                    }
                }
                ap.selectXPath(exprn);

                // A non-null regex must match the entire XPath string value, e.g. "\\d+" accepts
                // "42" but not "a42"; a null regex switches to boolean evaluation.
                if (regex != null) {

                    Pattern r;
                    // The lock is not held while compiling, so two threads may both compile the
                    // same regex; the later put only replaces an equivalent Pattern.
                    synchronized (patternCache) {
                        r = patternCache.get(regex);
                    }
                    if (r == null) {
                        r = Pattern.compile(regex);
                        synchronized (patternCache) {
                            patternCache.put(regex, r);
                        }
                    }
                    return r.matcher(ap.evalXPathToString()).matches();

                } else {
                    return ap.evalXPathToBoolean();
                }

            } catch (Exception e) {
                throw new IllegalStateException("Error selecting XPath : " + exprn + " over : " + filePath, e);
            }
        } else {
            throw new IllegalStateException("EasyVTD is not enabled - check if VTD-XML is available on the classpath");
        }
    }

    public Map<QName, String> getSoapHeadersAsStrings(String filePath) {
        if(enabled) {
            Map<QName, String> headers = new HashMap<QName, String>();
            try {
                VTDGen vg = new VTDGen();
                if (!vg.parseFile(filePath, true)) {
                    throw new IllegalStateException("Error parsing : " + filePath);
                }
                VTDNav vn = vg.getNav();

                // Header must be a direct child of the root; SOAP 1.1 is tried first, and SOAP 1.2
                // only if that fails.
                if (vn.toElementNS(NAV_FIRST_CHILD, "http://schemas.xmlsoap.org/soap/envelope/", "Header") ||
                        vn.toElementNS(NAV_FIRST_CHILD, "http://www.w3.org/2003/05/soap-envelope", "Header")) {

                    if (vn.toElement(NAV_FIRST_CHILD)) {
                        do {
                            int index = vn.getCurrentIndex();
                            String localName = vn.toRawString(index);
                            int colon = localName.indexOf(':');
                            if (colon != -1) {
                                localName = localName.substring(colon + 1);
                            }
                            // A child with no text gives -1 and gets no map entry; a repeated
                            // namespace and local name keeps the last text.
                            int t = vn.getText();

                            if (t != -1) {
                                String prefix = vn.getPrefixString(vn.getCurrentIndex());
                                // A prefix with no matching declaration yields a null URI, which
                                // QName turns into the empty namespace.
                                headers.put(new QName(getPrefixURL(prefix, vn), localName), vn.toNormalizedString(t));
                            }

                        } while (vn.toElement(NAV_NEXT_SIBLING));
                    }
                }
                return headers;
            } catch (Exception e) {
                throw new IllegalStateException("Error navigating : " + filePath + " : " + e.getMessage(), e);
            }
        } else {
            throw new IllegalStateException("EasyVTD is not enabled - check if VTD-XML is available on the classpath");
        }
    }

    /**
     * Checks the current element's xmlns attributes by scanning its tokens backward, then moves to
     * the parent and repeats. Every level pushes the cursor and pops it in finally. For example,
     * for prefix "wsa" with xmlns:wsa="urn:a" declared only on the parent, the child's own scan
     * finds nothing and reaches its start tag. It then moves up, and the parent's scan returns
     * "urn:a".
     */
    private String getPrefixURL(String prefix, VTDNav vn) {
        try {
            vn.push();
            int index = vn.getCurrentIndex();

            // skip forward over this element's attribute tokens
            while((index + 1 < vn.getTokenCount()) && vn.getTokenType(index + 1) != TOKEN_STARTING_TAG) {
                ++index;
            }
            for (; index > 1; index--) {
                int type = vn.getTokenType(index);
                int typeBefore = vn.getTokenType(index - 1);

                if (type == TOKEN_ATTR_VAL && (typeBefore == TOKEN_ATTR_NS || typeBefore == TOKEN_ATTR_NAME)) {
                    // attribute name at index - 1, its value (the namespace URL) at index
                    String u = vn.toRawString(vn.getTokenOffset(index), vn.getTokenLength(index));
                    String p = vn.toRawString(index - 1);
                    // A null prefix matches "xmlns". For "xmlns:wsa", substring(6) gives "wsa".
                    if ((prefix == null && p.equals("xmlns")) || (p.startsWith("xmlns:") && p.substring(6).equals(prefix))) {
                        return u;
                    }
                    // Along with the loop's decrement, this skips the name token of a pair that
                    // did not match.
                    index--;

                } else if (type == TOKEN_STARTING_TAG || type == TOKEN_ENDING_TAG) { // token is element, go to parent
                    vn.toElement(PARENT);
                    return getPrefixURL(prefix, vn);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Navigation error locating NS prefix", e);
        } finally {
            try {
                vn.pop();
            } catch (Exception e1) {
                throw new IllegalStateException("Navigation error locating NS prefix (popping stack)", e1);
            }
        }
    }
}

/*
 * Reads XML files through VTD-XML without a compile-time dependency on it. The constructor looks
 * up the VTD-XML classes and methods by name once, and each public call then parses the given file
 * afresh and drives the library only through those Method handles. Two calls evaluate an XPath
 * expression: one returns its string value, the other a boolean, optionally by testing the string
 * value against a regular expression. The third walks the children of a SOAP 1.1 or 1.2 Header and
 * maps each child's namespace-qualified name to its text, using getPrefixURL to resolve prefixes
 * from the namespace declarations in the token stream. No parsed document is kept between calls.
 */
package org.quadera.vtdfastxml;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.quadera.fastxml.FastXML;

public class ReflectiveVTDFastXML implements FastXML {

    /**
     * These mirror VTD-XML navigation directions and token types.
     */
    private static final int PARENT = 1;
    private static final int NAV_FIRST_CHILD = 2;
    private static final int NAV_NEXT_SIBLING = 4;
    private static final int TOKEN_STARTING_TAG = 0;
    private static final int TOKEN_ENDING_TAG = 1;
    private static final int TOKEN_ATTR_NAME = 2;
    private static final int TOKEN_ATTR_NS = 3;
    private static final int TOKEN_ATTR_VAL = 4;

    /**
     * Loaded by name in the constructor; if VTD-XML is absent, Class.forName throws and no
     * instance is created.
     */
    private final Class<?> vtdGenClass;
    private final Class<?> vtdNavClass;
    private final Class<?> autoPilotClass;

    /**
     * Resolved once and shared by every call; because they are invoked reflectively, a wrong
     * argument count or type shows up only at run time, as an exception that the public methods
     * wrap in IllegalStateException.
     */
    private final Method getNavMethod;
    private final Method parseFileMethod;
    private final Method pushMethod;
    private final Method popMethod;
    private final Method getCurrentIndexMethod;
    private final Method getTokenCountMethod;
    private final Method getTokenTypeMethod;
    private final Method getTokenOffsetMethod;
    private final Method getTokenLengthMethod;
    private final Method toRawStringMethod;
    private final Method toElementMethod;
    private final Method getTextMethod;
    private final Method toNormalizedStringMethod;
    private final Method getPrefixStringMethod;
    private final Method toElementNSMethod;
    /**
     * This overload takes a byte offset and a length, while toRawStringMethod takes a token index.
     */
    private final Method toRawStringIntIntMethod;

    private final Method evalXPathToStringMethod;
    private final Method evalXPathToBooleanMethod;
    private final Method selectXPathMethod;
    private final Method declareXPathNameSpaceMethod;

    /**
     * NAV_FIRST_CHILD means the Header is sought only as a direct child of the root element. These
     * arrays are shared across calls and must not be modified.
     */
    private static final Object[] soap11HeaderArgs = new Object[]{NAV_FIRST_CHILD, "http://schemas.xmlsoap.org/soap/envelope/", "Header"};
    private static final Object[] soap12HeaderArgs = new Object[]{NAV_FIRST_CHILD, "http://www.w3.org/2003/05/soap-envelope", "Header"};
    /**
     * Argument arrays for the reflective toElement calls, built once so that the header loop
     * allocates none per step.
     */
    private static final Object[] navFirstChildArgs = new Object[]{NAV_FIRST_CHILD};
    private static final Object[] navNextSiblingArgs = new Object[]{NAV_NEXT_SIBLING};
    private static final Object[] parentArgs = new Object[] {PARENT};

    /**
     * Set true only as the constructor's last step, after every lookup has succeeded, so any
     * instance that exists reports true.
     */
    private boolean enabled;
    public boolean isEnabled() { return enabled; }

    public ReflectiveVTDFastXML() throws ClassNotFoundException, NoSuchMethodException {
        this.vtdGenClass = Class.forName("com.ximpleware.VTDGen");
        this.vtdNavClass = Class.forName("com.ximpleware.VTDNav");
        this.autoPilotClass = Class.forName("com.ximpleware.AutoPilot");

        // The true passed as the second parseFile argument turns on namespace awareness, which
        // toElementNS and declared XPath prefixes rely on.
        this.parseFileMethod = vtdGenClass.getMethod("parseFile", new Class[] { String.class, boolean.class });
        this.getNavMethod = vtdGenClass.getMethod("getNav");

        this.getTextMethod = vtdNavClass.getMethod("getText");
        this.getCurrentIndexMethod = vtdNavClass.getMethod("getCurrentIndex");
        this.pushMethod = vtdNavClass.getMethod("push");
        this.popMethod = vtdNavClass.getMethod("pop");
        this.getTokenCountMethod = vtdNavClass.getMethod("getTokenCount");
        this.getTokenTypeMethod = vtdNavClass.getMethod("getTokenType", new Class[] { int.class });
        this.getTokenOffsetMethod = vtdNavClass.getMethod("getTokenOffset", new Class[] { int.class });
        this.getTokenLengthMethod = vtdNavClass.getMethod("getTokenLength", new Class[] { int.class });
        this.getPrefixStringMethod = vtdNavClass.getMethod("getPrefixString", new Class[] { int.class });
        this.toNormalizedStringMethod = vtdNavClass.getMethod("toNormalizedString", new Class[] { int.class });
        this.toRawStringMethod = vtdNavClass.getMethod("toRawString", new Class[]{int.class});
        this.toElementMethod = vtdNavClass.getMethod("toElement", new Class[]{int.class});
        this.toRawStringIntIntMethod = vtdNavClass.getMethod("toRawString", new Class[]{int.class, int.class});
        this.toElementNSMethod = vtdNavClass.getMethod("toElementNS", new Class[]{int.class, String.class, String.class});

        this.evalXPathToStringMethod = autoPilotClass.getMethod("evalXPathToString");
        this.evalXPathToBooleanMethod = autoPilotClass.getMethod("evalXPathToBoolean");
        this.selectXPathMethod = autoPilotClass.getMethod("selectXPath", new Class[] { String.class });
        this.declareXPathNameSpaceMethod = autoPilotClass.getMethod("declareXPathNameSpace", new Class[] { String.class, String.class });

        this.enabled = true;
    }

    /**
     * Parses filePath, binds an AutoPilot to the navigator, and declares each ns row as prefix
     * line[0] bound to URI line[1] before returning the XPath's string value. A parse that returns
     * false throws inside the try, so the catch rewraps it as the cause of an "Error selecting
     * XPath" exception. A row shorter than two entries fails the same way.
     */
    public String extractAsStringUsingXPath(String filePath, String exprn, String[][] ns) {
        if(enabled) {
            try {
                Object vg = vtdGenClass.newInstance();
                if (!(Boolean) parseFileMethod.invoke(vg, new Object[]{filePath, true})) {
                    throw new IllegalStateException("Error parsing : " + filePath);
                }
                Object vn = getNavMethod.invoke(vg, new Object[]{});
                // The AutoPilot is bound to this document's navigator through its VTDNav-taking
                // constructor, which is looked up again on each call.
                Object ap = autoPilotClass.getConstructor(new Class[] {vtdNavClass}).newInstance(new Object[] {vn});
                if(ns != null) {
                    for (String[] line : ns) {
                        declareXPathNameSpaceMethod.invoke(ap, new Object[]{line[0], line[1]});
                    }
                }
                selectXPathMethod.invoke(ap, new Object[]{exprn});
                return (String) evalXPathToStringMethod.invoke(ap, new Object[]{});

            } catch (Exception e) {
                throw new IllegalStateException("Error selecting XPath : " + exprn + " over : " + filePath, e);
            }
        } else {
            throw new IllegalStateException("EasyVTD is not enabled - check if VTD-XML is available on the classpath");
        }
    }

    /**
     * With a non-null regex, the XPath string value must match the whole pattern (matches, not
     * find): for regex "\\d+", "42" gives true and "a42" gives false. With a null regex, the
     * expression is evaluated as a boolean instead. The pattern is compiled anew on every call.
     */
    public boolean filter(String filePath, String exprn, String[][] ns, String regex) {
        if(enabled) {
            try {
                Object vg = vtdGenClass.newInstance();
                if (!(Boolean) parseFileMethod.invoke(vg, new Object[]{filePath, true})) {
                    throw new IllegalStateException("Error parsing : " + filePath);
                }
                Object vn = getNavMethod.invoke(vg, new Object[]{});
                Object ap = autoPilotClass.getConstructor(new Class[] {vtdNavClass}).newInstance(new Object[] {vn});
                if(ns != null) {
                    for (String[] line : ns) {
                        declareXPathNameSpaceMethod.invoke(ap, new Object[]{line[0], line[1]});
                    }
                }
                selectXPathMethod.invoke(ap, new Object[]{exprn});

                if (regex != null) {
                    Pattern r = Pattern.compile(regex);
                    return r.matcher((String) evalXPathToStringMethod.invoke(ap, new Object[]{})).matches();
                } else {
                    return (Boolean) evalXPathToBooleanMethod.invoke(ap, new Object[]{});
                }

            } catch (Exception e) {
                throw new IllegalStateException("Error selecting XPath : " + exprn + " over : " + filePath, e);
            }
        } else {
            throw new IllegalStateException("EasyVTD is not enabled - check if VTD-XML is available on the classpath");
        }
    }
    
    /**
     * Returns an empty map when the root has no direct Header child in either SOAP namespace.
     * Children without a text token are left out, and when two children share a namespace and
     * local name, only the later one's text is kept.
     */
    public Map<QName, String> getSoapHeadersAsStrings(String filePath) {
        if(enabled) {
            Map<QName, String> headers = new HashMap<QName, String>();
            try {
                Object vg = vtdGenClass.newInstance();
                if (!(Boolean) parseFileMethod.invoke(vg, new Object[]{filePath, Boolean.TRUE})) {
                    throw new IllegalStateException("Error parsing : " + filePath);
                }
                Object vn = getNavMethod.invoke(vg, new Object[]{});

                // The || short-circuits, so the SOAP 1.2 lookup runs only when the SOAP 1.1 one
                // fails.
                if ((Boolean) toElementNSMethod.invoke(vn, soap11HeaderArgs) || (Boolean) toElementNSMethod.invoke(vn, soap12HeaderArgs)) {
                    // Moves into the Header's first child element; the do-while then visits each
                    // sibling in document order until the next-sibling move returns false.
                    if ((Boolean) toElementMethod.invoke(vn, navFirstChildArgs)) {
                        do {
                            int index = (Integer) getCurrentIndexMethod.invoke(vn, new Object[]{});
                            // The raw name keeps any prefix, e.g. "wsa:To"; cutting after the
                            // first colon leaves "To".
                            String localName = (String) toRawStringMethod.invoke(vn, index);
                            int colon = localName.indexOf(':');
                            if (colon != -1) {
                                localName = localName.substring(colon + 1);
                            }
                            // getText gives the index of the element's text token, or -1 when it
                            // has none.
                            int t = (Integer) getTextMethod.invoke(vn, new Object[]{});

                            if (t != -1) {
                                // If no declaration for the prefix is found, getPrefixURL returns
                                // null, and QName then treats the null URI as the empty namespace.
                                String prefix = (String) getPrefixStringMethod.invoke(vn, new Object[] {getCurrentIndexMethod.invoke(vn, new Object[] {})});
                                headers.put(new QName(getPrefixURL(prefix, vn), localName), (String) toNormalizedStringMethod.invoke(vn, new Object[] {t}));
                            }

                        } while ((Boolean) toElementMethod.invoke(vn, navNextSiblingArgs));
                    }
                }
                return headers;
            } catch (Exception e) {
                // Parse failures thrown above also land here and get their message appended to the
                // path.
                throw new IllegalStateException("Error navigating : " + filePath + " : " + e.getMessage(), e);
            }
        } else {
            throw new IllegalStateException("EasyVTD is not enabled - check if VTD-XML is available on the classpath");
        }
    }

    /**
     * Resolves prefix by checking the current element's name/value attribute pairs first, scanning
     * backward, and then moving to the parent and repeating. Each level pushes the cursor before
     * it starts and pops it in finally, so the caller's element is current again on return or on
     * error.
     */
    private String getPrefixURL(String prefix, Object vn) {
        try {
            int index;
            pushMethod.invoke(vn, new Object[] {});

            index = (Integer) getCurrentIndexMethod.invoke(vn);

            // skip forward over this element's attribute tokens
            while((index + 1 < (Integer) getTokenCountMethod.invoke(vn)) && ((Integer) getTokenTypeMethod.invoke(vn, new Object[] {(index + 1)})) != TOKEN_STARTING_TAG) {
                ++index;
            }
            // The scan stops above index 1, so tokens 0 and 1 are never examined; getting that low
            // without a match ends in null.
            for (; index > 1; index--) {
                int type = (Integer) getTokenTypeMethod.invoke(vn, new Object[] {index});                
                int typeBefore = (Integer) getTokenTypeMethod.invoke(vn, new Object[] {(index - 1)});

                // A value token directly after an attribute-name or namespace token forms one
                // pair; ordinary attributes pass this test too, and the name check below keeps
                // only xmlns declarations.
                if (type == TOKEN_ATTR_VAL && (typeBefore == TOKEN_ATTR_NS || typeBefore == TOKEN_ATTR_NAME)) {
                    // attribute name at index - 1, its value (the namespace URL) at index
                    String u = (String) toRawStringIntIntMethod.invoke(vn, new Object[] {getTokenOffsetMethod.invoke(vn, new Object[] {index}), getTokenLengthMethod.invoke(vn, new Object[] {index})});
                    String p = (String) toRawStringMethod.invoke(vn, new Object[] {(index - 1)});
                    // A null prefix matches "xmlns". For "xmlns:wsa", substring(6) gives "wsa".
                    if ((prefix == null && p.equals("xmlns")) || (p.startsWith("xmlns:") && p.substring(6).equals(prefix))) {
                        return u;
                    }
                    // Together with the loop's own decrement, this steps past the name token to
                    // whatever precedes the pair.
                    index--;

                } else if (type == TOKEN_STARTING_TAG || type == TOKEN_ENDING_TAG) { // token is element, go to parent
                    // Reaching this element's start tag means its declarations are exhausted, so
                    // the search continues from the parent; this frame's finally pops its own push
                    // after the recursive call returns.
                    toElementMethod.invoke(vn, parentArgs);
                    return getPrefixURL(prefix, vn);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Navigation error locating NS prefix", e);
        } finally {
            try {
                popMethod.invoke(vn, new Object[] {});
            } catch (Exception e1) {
                // An exception here replaces whatever the try block returned or threw.
                throw new IllegalStateException("Navigation error locating NS prefix (popping stack)", e1);
            }
        }
    }
}

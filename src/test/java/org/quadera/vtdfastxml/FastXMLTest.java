/*
 * Checks the FastXML contract against a statically linked and a reflectively loaded VTD-XML
 * implementation by running every test once per implementation. Fixtures are files under
 * src/test/resources, read by path. Each case asserts either on the returned value or on the
 * message of the IllegalStateException thrown.
 */
package org.quadera.vtdfastxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.quadera.fastxml.FastXML;

/**
 * Runs every job through the FastXML interface against both implementations.
 */
@RunWith(Parameterized.class)
public class FastXMLTest {

    /**
     * Paths are relative, so the tests must run with the project root as working directory.
     */
    private static final String BOOKS = "src/test/resources/books.xml";
    /**
     * A file the parser rejects, used only to check that failures name the file.
     */
    private static final String BROKEN = "src/test/resources/broken.xml";
    /**
     * Each row pairs a prefix with a namespace URI; binding b to urn:books is what lets the
     * prefixed XPaths below match.
     */
    private static final String[][] NS = {{"b", "urn:books"}};

    /**
     * The {0} pattern puts the first element of each row, static or reflective, into the test
     * names.
     */
    @Parameters(name = "{0}")
    public static Iterable<Object[]> implementations() throws Exception {
        // Each row becomes the two constructor arguments, and both implementations are built here,
        // so an exception from either constructor propagates out of this method.
        return Arrays.asList(new Object[][] {
                {"static", new StaticVTDFastXML()},
                {"reflective", new ReflectiveVTDFastXML()}});
    }

    private final FastXML fastXML;

    /**
     * The name argument only feeds the display name and is not stored.
     */
    public FastXMLTest(String name, FastXML fastXML) {
        this.fastXML = fastXML;
    }

    @Test
    public void extractsTextByPrefixedAndUnprefixedXPath() {
        assertEquals("Dune", fastXML.extractAsStringUsingXPath(BOOKS, "/b:library/b:book/b:title", NS));
        // With a null namespace array the unprefixed path must still find a title, and the
        // expected text is Plain rather than Dune.
        assertEquals("Plain", fastXML.extractAsStringUsingXPath(BOOKS, "//title", null));
    }

    @Test
    public void filtersByXPathBoolean() {
        // A null regex means the XPath is judged as a boolean; node-set comparison is true when
        // any book's year exceeds the number, so it holds above 2000 but not above 2010.
        assertTrue(fastXML.filter(BOOKS, "/b:library/b:book/@year > 2000", NS, null));
        assertFalse(fastXML.filter(BOOKS, "/b:library/b:book/@year > 2010", NS, null));
    }

    @Test
    public void filterRegexMustMatchTheWholeXPathString() {
        // With a regex the XPath result is taken as a string, and 20\d\d matches a four-digit year
        // in full while 20 alone fails, so a partial match is not enough.
        assertTrue(fastXML.filter(BOOKS, "/b:library/b:book/@year", NS, "20\\d\\d"));
        assertFalse(fastXML.filter(BOOKS, "/b:library/b:book/@year", NS, "20"));
    }

    @Test
    public void readsSoap11HeadersResolvingPrefixes() {
        Map<QName, String> expected = new HashMap<QName, String>();
        // Keys hold a namespace URI and a local name, so the test checks that header prefixes were
        // resolved to URIs.
        expected.put(new QName("urn:wsa", "Action"), "urn:order create");
        expected.put(new QName("urn:m", "Trans"), "42");
        // Plain is expected in urn:default, the namespace an unprefixed header child takes from
        // its default namespace.
        expected.put(new QName("urn:default", "Plain"), "p");
        assertEquals(expected, fastXML.getSoapHeadersAsStrings("src/test/resources/soap11.xml"));
    }

    @Test
    public void readsSoap12HeadersAndNoneWithoutHeader() {
        assertEquals(Collections.singletonMap(new QName("urn:t", "Id"), "7"),
                fastXML.getSoapHeadersAsStrings("src/test/resources/soap12.xml"));
        // A document with no SOAP header yields an empty map, not null or an error.
        assertEquals(Collections.emptyMap(), fastXML.getSoapHeadersAsStrings(BOOKS));
    }

    @Test
    public void errorsNameTheExpressionOrFile() {
        // Each block expects an IllegalStateException whose message contains the bad expression or
        // path; fail() throws an AssertionError, which these catches let through, if a call
        // returns normally.
        try {
            fastXML.extractAsStringUsingXPath(BOOKS, "/b:library[", NS);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/b:library["));
        }
        try {
            // A file that does not exist must also surface as IllegalStateException.
            fastXML.getSoapHeadersAsStrings("missing.xml");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.xml"));
        }
        try {
            // The broken file goes through all three reading methods, so each must carry the path
            // into its error.
            fastXML.extractAsStringUsingXPath(BROKEN, "//b", null);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(BROKEN));
        }
        try {
            fastXML.filter(BROKEN, "//b", null, ".*");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(BROKEN));
        }
        try {
            fastXML.getSoapHeadersAsStrings(BROKEN);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(BROKEN));
        }
    }
}

/*
 * Checks that ReflectiveVTDFastXML fails at construction with ClassNotFoundException when the
 * project's compiled classes are reachable but VTD-XML is not.
 */
package org.quadera.vtdfastxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class ReflectiveVTDFastXMLTest {

    @Test
    public void constructorThrowsClassNotFoundWithoutVTDXML() throws Exception {
        // The parent is the platform (or extension) loader, so VTD-XML is out of reach.
        URLClassLoader loader = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()},
                ClassLoader.getSystemClassLoader().getParent());
        try {
            // The isolated loader defines its own copy of the class, and the constructor runs
            // reflectively, so its exception arrives wrapped in InvocationTargetException.
            Class.forName(ReflectiveVTDFastXML.class.getName(), true, loader).getConstructor().newInstance();
            fail();
        } catch (InvocationTargetException e) {
            // Compares the exact class, so a subclass would fail.
            assertEquals(ClassNotFoundException.class, e.getTargetException().getClass());
        } finally {
            // Closing releases the loader's resources even when an assertion fails.
            loader.close();
        }
    }
}

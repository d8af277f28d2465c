package org.quadera.fastxml;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Fast reads over XML files, implemented by the VTD-XML classes in org.quadera.vtdfastxml.
 */
public interface FastXML {

    String extractAsStringUsingXPath(String filePath, String exprn, String[][] ns);

    boolean filter(String filePath, String exprn, String[][] ns, String regex);

    Map<QName, String> getSoapHeadersAsStrings(String filePath);

    boolean isEnabled();
}

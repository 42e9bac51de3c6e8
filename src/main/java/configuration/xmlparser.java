/*
 * Parses the configuration file again on each call and returns the trimmed text of one filter
 * element, counted from one in document order.
 */
package configuration;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Reads an analyzer's XML configuration file (a path relative to the working directory).
 */
public class xmlparser {

    private final String path;

    public xmlparser(String path) {
        this.path = path;
    }

    /**
     * @param which 1-based number of the filter element
     * @return the text of that filter element of the configuration (1 = the test type id)
     */
    public String getMicros60Filter(int which) throws Exception {
        NodeList filters = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                .getElementsByTagName("filter");
        // A number below 1 or above the count of filter elements gives a null item, so
        // getTextContent throws a NullPointerException.
        return filters.item(which - 1).getTextContent().trim();
    }
}

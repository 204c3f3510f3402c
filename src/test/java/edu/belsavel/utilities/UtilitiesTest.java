/*
 * Checks XmlPath steps on a small document and the layering of SystemProperties resources. A step
 * names a child, "@name" names an attribute, and "@Name=value" picks the child whose Name
 * attribute has that value. A missing step anywhere gives null or an empty list.
 */
package edu.belsavel.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void xmlPathStepsFindChildrenAttributesAndKeyedChildren() throws Exception {
        Element lRoot = new SAXBuilder().build(new StringReader(
                "<p Phase1ID='7'><Info><Title>Stars</Title><PI LastName='Smith'/></Info>"
                + "<Data><Item Name='Other'>1</Item><Item Name='SubmissionCounter'> 4 </Item></Data></p>")).getRootElement();
        assertEquals("7", XmlPath.get(lRoot, "@Phase1ID"));
        assertEquals("Stars", XmlPath.get(lRoot, "Info", "Title"));
        assertEquals("Smith", XmlPath.get(lRoot, "Info", "PI", "@LastName"));
        // The value " 4 " is trimmed before it is parsed to 4.
        assertEquals(4, XmlPath.getInt(XmlPath.getElement(lRoot, "Data"), "@Name=SubmissionCounter"));
        assertEquals(2, XmlPath.getAll(lRoot, "Data", "Item").size());
        assertNull(XmlPath.get(lRoot, "Info", "Missing", "@LastName"));
        assertNull(XmlPath.get(lRoot, "Info", "PI", "@Missing"));
        assertTrue(XmlPath.getAll(lRoot, "Missing", "Item").isEmpty());
    }

    @Test
    void laterResourcesOverrideEarlierOnesButNotTheCommandLine() {
        // apt.test.commandline is expected on the JVM command line and must survive both loads,
        // while the second resource overrides apt.test.both.
        SystemProperties.loadSystemProperties("/first.properties");
        SystemProperties.loadSystemProperties("/second.properties");
        assertEquals("first", System.getProperty("apt.test.first"));
        assertEquals("second", System.getProperty("apt.test.both"));
        assertEquals("command line", System.getProperty("apt.test.commandline"));

        // A resource is loaded once: loading the first again does not bring its values back.
        SystemProperties.loadSystemProperties("/first.properties");
        assertEquals("second", System.getProperty("apt.test.both"));
    }
}

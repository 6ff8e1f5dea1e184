package com.atlassian.maven.qunit.collector;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XmlTestResultTest {
    @Test
    public void aFailureIsWellFormedXmlWhateverItsText() throws Exception {
        XmlTestResult result = new XmlTestResult();
        result.setName("café <\"ok\">");
        result.setStatus(XmlTestResult.Status.FAIL);
        result.addMessage("expected é & got è");

        Element testcase = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(result.toString()))).getDocumentElement();
        assertEquals("café <\"ok\">", testcase.getAttribute("name"));
        assertEquals("expected é & got è\n\n", testcase.getElementsByTagName("failure").item(0).getTextContent());
    }
}

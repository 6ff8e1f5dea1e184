/*
 * Builds one JUnit-style testcase XML element for a single test: callers set the name and status
 * and add messages, then toString renders the element. The status picks its shape: a pass is
 * self-closing, while a failure or error wraps every message in a failure or error child.
 */
package com.atlassian.maven.qunit.collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class XmlTestResult {

    /**
     * Messages keep insertion order and are rendered only for FAIL or ERROR; a passing result
     * drops them.
     */
    private List<String> messages = new ArrayList<String>();

    public enum Status {
        PASS,
        FAIL,
        ERROR
    }


    private String name;

    private Status status;


    public boolean isPass() {
        return status == Status.PASS;
    }

    public boolean isFailure() {
        return status == Status.FAIL;
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void addMessage(String text) {
        messages.add(text);
    }

    public void addMessages(Collection<String> messages) {
        this.messages.addAll(messages);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("<testcase ");
    	// Name and messages are XML-escaped so quotes and angle brackets cannot break the
    	// attribute or element, and other characters stay valid XML.
    	sb.append("name=\"").append(StringEscapeUtils.escapeXml(getName())).append("\" ");
    	
    	// The status must be set before toString, since switching on a null status throws
    	// NullPointerException.
    	switch(getStatus()) {
    	case FAIL:
    		sb.append(">\n");
    		sb.append("<failure>");
    		for(String message : messages) {
    			// Each message ends with a blank line so several messages stay apart in one body;
    			// with no messages the result is an empty failure element.
    			sb.append(StringEscapeUtils.escapeXml(message)).append("\n\n");
    		}
    		sb.append("</failure>\n");
    		sb.append("</testcase>");
    		break;
    	case PASS:
    		// A pass renders as a self-closing element, for example: <testcase name="x" />.
    		sb.append("/>");
    		break;
    	case ERROR:
    		sb.append(">\n");
    		sb.append("<error>\n");
    		for(String message : messages) {
    			sb.append(StringEscapeUtils.escapeXml(message)).append("\n\n");
    		}
    		sb.append("</error>\n");
    		sb.append("</testcase>");
    		break;
    	
    	}
    	
    	return sb.toString();
    }
}

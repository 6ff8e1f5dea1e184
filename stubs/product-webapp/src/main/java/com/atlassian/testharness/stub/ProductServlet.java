/*
 * Stand-in for the product webapps (Jira, Confluence, Bamboo) of the code's maker, which cannot be
 * had. It answers every request with what the test harness set up for it: the *.home system
 * properties and the bamboo.home of WEB-INF/classes/bamboo-init.properties, the JNDI datasources
 * under java:comp/env/jdbc and the jars in WEB-INF/lib.
 */
package com.atlassian.testharness.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProductServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        final PrintWriter out = response.getWriter();
        for (String name : new TreeSet<>(System.getProperties().stringPropertyNames())) {
            if (name.endsWith(".home") && !name.startsWith("java.") && !name.startsWith("catalina.") && !name.startsWith("user.")) {
                out.println("home " + name + "=" + System.getProperty(name));
            }
        }
        try (InputStream init = getClass().getClassLoader().getResourceAsStream("bamboo-init.properties")) {
            if (init != null) {
                final Properties properties = new Properties();
                properties.load(init);
                out.println("home bamboo.home=" + properties.getProperty("bamboo.home"));
            }
        }
        try {
            final InitialContext context = new InitialContext();
            final NamingEnumeration<NameClassPair> names = context.list("java:comp/env/jdbc");
            while (names.hasMore()) {
                final String name = names.next().getName();
                out.println("datasource jdbc/" + name + "=" + context.lookup("java:comp/env/jdbc/" + name).getClass().getName());
            }
        } catch (NamingException e) {
            out.println("datasource none: " + e.getMessage());
        }
        final Set<String> jars = getServletContext().getResourcePaths("/WEB-INF/lib/");
        for (String jar : jars == null ? new TreeSet<String>() : new TreeSet<>(jars)) {
            out.println("lib " + jar.substring("/WEB-INF/lib/".length()));
        }
    }
}

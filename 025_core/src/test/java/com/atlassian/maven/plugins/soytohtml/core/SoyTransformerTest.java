/*
 * Renders one shared Soy template to HTML and to JavaScript through SoyTransformer, with messages
 * from a properties file written into a fresh temporary folder for each test.
 */
package com.atlassian.maven.plugins.soytohtml.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoyTransformerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File write(String name, String content) throws IOException {
        File file = temp.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private SoyTransformer transformer() throws IOException {
        // Doubled quotes in warning come out as one quote in both outputs; greeting takes one
        // argument {0}.
        File properties = write("messages.properties", "greeting=Hello, {0}!\nwarning=Use <b> & ''quotes''\n");
        return new SoyTransformer(new AuiPluginModule(properties.getPath()));
    }

    /**
     * Six values split by pipes: the formatted greeting, the warning as HTML, then four type
     * checks, where only the literal list and map give true.
     */
    private static final String TEMPLATE = "{namespace test}\n"
            + "/**\n * @param name\n */\n"
            + "{template .page}\n"
            + "{getText('greeting', $name)}|{getTextAsHtml('warning') |noAutoescape}|{isList(['a', 'b'])}|{isMap(['k': 'v'])}|{isList($name)}|{isMap($name)}\n"
            + "{/template}\n";

    @Test
    public void renderSoyResolvesMessagesAndTypeChecks() throws IOException {
        File soy = write("page.soy", TEMPLATE);
        Map<String, String> data = new HashMap<>();
        data.put("name", "Ann");
        String html = transformer().renderSoy(Collections.singletonList(soy), "test.page", data);
        // getTextAsHtml escapes the message even under noAutoescape, so <, >, & and the quote
        // appear as entities.
        assertEquals("Hello, Ann!|Use &lt;b&gt; &amp; &#39;quotes&#39;|true|true|false|false", html);
    }

    @Test
    public void renderJsInlinesMessagesAroundTheArguments() throws IOException {
        File soy = write("page.soy", TEMPLATE);
        List<String> js = transformer().renderJs(Collections.singletonList(soy));
        assertEquals(1, js.size());
        String source = js.get(0);
        assertTrue(source, source.contains("test.page = function(opt_data"));
        // The greeting is split around its {0} argument and joined with opt_data.name.
        assertTrue(source, source.contains("'Hello, ' + (opt_data.name) + '!'"));
        assertTrue(source, source.contains("Use &lt;b&gt; &amp; &#39;quotes&#39;"));
        // isList becomes an instanceof Array check.
        assertTrue(source, source.contains("instanceof Array"));
    }
}

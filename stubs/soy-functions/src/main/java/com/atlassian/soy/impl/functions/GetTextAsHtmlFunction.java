/*
 * Stand-in for the Soy function and i18n libraries of the code's maker, which cannot be had:
 * getTextAsHtml('key', args...), the message of getText escaped for HTML, arguments included.
 */
package com.atlassian.soy.impl.functions;

import com.atlassian.soy.spi.i18n.I18nResolver;
import com.google.inject.Inject;

public class GetTextAsHtmlFunction extends GetTextFunction {
    @Inject
    public GetTextAsHtmlFunction(I18nResolver i18nResolver) {
        super(i18nResolver);
    }

    @Override
    public String getName() {
        return "getTextAsHtml";
    }

    @Override
    protected String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    protected String escapeJs(String jsExpression) {
        return "soy.$$escapeHtml(" + jsExpression + ")";
    }
}

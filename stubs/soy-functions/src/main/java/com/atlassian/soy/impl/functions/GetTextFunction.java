/*
 * Stand-in for the Soy function and i18n libraries of the code's maker, which cannot be had:
 * getText('key', args...), the message of the key from the bound I18nResolver. At render time it
 * is the formatted message; in generated JavaScript the message as a string literal, joined with
 * the JavaScript values of the arguments where the message places them.
 */
package com.atlassian.soy.impl.functions;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.soy.spi.i18n.I18nResolver;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.template.soy.base.BaseUtils;
import com.google.template.soy.data.SoyData;
import com.google.template.soy.data.restricted.StringData;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.tofu.restricted.SoyAbstractTofuFunction;

public class GetTextFunction extends SoyAbstractTofuFunction implements SoyJsSrcFunction {
    private static final Pattern PLACEHOLDER = Pattern.compile("\u0001(\\d+)\u0001");
    private static final Pattern STRING_LITERAL = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'");

    private final I18nResolver i18nResolver;

    @Inject
    public GetTextFunction(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getName() {
        return "getText";
    }

    @Override
    public Set<Integer> getValidArgsSizes() {
        return ImmutableSet.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
    }

    /** The text as it goes into the output: as is here, escaped for HTML in the HTML variant. */
    protected String escape(String text) {
        return text;
    }

    /** A JavaScript argument as it goes into the output. */
    protected String escapeJs(String jsExpression) {
        return "(" + jsExpression + ")";
    }

    @Override
    public SoyData compute(List<SoyData> args) {
        final Serializable[] arguments = new Serializable[args.size() - 1];
        for (int i = 1; i < args.size(); i++) {
            arguments[i - 1] = args.get(i).toString();
        }
        return StringData.forValue(escape(i18nResolver.resolveText(args.get(0).stringValue(), arguments)));
    }

    @Override
    public JsExpr computeForJsSrc(List<JsExpr> args) {
        final Matcher key = STRING_LITERAL.matcher(args.get(0).getText());
        if (!key.matches()) {
            throw new IllegalArgumentException(getName() + " needs a string literal key, not " + args.get(0).getText());
        }
        final Serializable[] placeholders = new Serializable[args.size() - 1];
        for (int i = 0; i < placeholders.length; i++) {
            placeholders[i] = "\u0001" + i + "\u0001";
        }
        final String message = i18nResolver.resolveText(key.group(1).replaceAll("\\\\(.)", "$1"), placeholders);
        final StringBuilder js = new StringBuilder();
        final Matcher placeholder = PLACEHOLDER.matcher(message);
        int start = 0;
        while (placeholder.find()) {
            js.append(BaseUtils.escapeToSoyString(escape(message.substring(start, placeholder.start())), true)).append(" + ")
                    .append(escapeJs(args.get(Integer.parseInt(placeholder.group(1)) + 1).getText())).append(" + ");
            start = placeholder.end();
        }
        js.append(BaseUtils.escapeToSoyString(escape(message.substring(start)), true));
        return new JsExpr(js.toString(), start == 0 ? Integer.MAX_VALUE : 0);
    }
}

/*
 * Stand-in for the Soy function and i18n libraries of the code's maker, which cannot be had:
 * isList(x), true when x is a list, at render time and in generated JavaScript.
 */
package com.atlassian.soy.impl.functions;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.google.template.soy.data.SoyData;
import com.google.template.soy.data.SoyListData;
import com.google.template.soy.data.restricted.BooleanData;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.tofu.restricted.SoyAbstractTofuFunction;

public class IsListFunction extends SoyAbstractTofuFunction implements SoyJsSrcFunction {
    @Override
    public String getName() {
        return "isList";
    }

    @Override
    public Set<Integer> getValidArgsSizes() {
        return Collections.singleton(1);
    }

    @Override
    public SoyData compute(List<SoyData> args) {
        return BooleanData.forValue(args.get(0) instanceof SoyListData);
    }

    @Override
    public JsExpr computeForJsSrc(List<JsExpr> args) {
        return new JsExpr("((" + args.get(0).getText() + ") instanceof Array)", Integer.MAX_VALUE);
    }
}

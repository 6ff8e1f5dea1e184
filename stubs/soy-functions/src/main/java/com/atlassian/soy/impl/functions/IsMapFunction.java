/*
 * Stand-in for the Soy function and i18n libraries of the code's maker, which cannot be had:
 * isMap(x), true when x is a map, at render time and in generated JavaScript.
 */
package com.atlassian.soy.impl.functions;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.google.template.soy.data.SoyData;
import com.google.template.soy.data.SoyMapData;
import com.google.template.soy.data.restricted.BooleanData;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.tofu.restricted.SoyAbstractTofuFunction;

public class IsMapFunction extends SoyAbstractTofuFunction implements SoyJsSrcFunction {
    @Override
    public String getName() {
        return "isMap";
    }

    @Override
    public Set<Integer> getValidArgsSizes() {
        return Collections.singleton(1);
    }

    @Override
    public SoyData compute(List<SoyData> args) {
        return BooleanData.forValue(args.get(0) instanceof SoyMapData);
    }

    @Override
    public JsExpr computeForJsSrc(List<JsExpr> args) {
        final String value = "(" + args.get(0).getText() + ")";
        return new JsExpr("(" + value + " != null && typeof " + value + " == 'object' && !(" + value + " instanceof Array))",
                Integer.MAX_VALUE);
    }
}

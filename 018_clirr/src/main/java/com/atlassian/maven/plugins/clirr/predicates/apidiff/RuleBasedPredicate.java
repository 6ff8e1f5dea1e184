/*
 * Filters Clirr differences by message id against two rule sets, one to exclude and one to
 * restrict. Exclusion is checked first and always wins. A non-empty include set keeps only ids it
 * lists, while a null or empty include set keeps everything not excluded.
 */
package com.atlassian.maven.plugins.clirr.predicates.apidiff;

import com.atlassian.maven.plugins.clirr.Rule;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.clirr.core.ApiDifference;

/**
 * filters out differences based on the supplied rules.
 */
public class RuleBasedPredicate implements Predicate<ApiDifference> {

    /**
     * These initial maps are replaced in the constructor; the field initializers only matter if
     * that assignment is removed.
     */
    private Map<Integer, Rule> includedMsgIds = new HashMap<Integer,Rule>();

    private Map<Integer, Rule> excludedMsgIds = new HashMap<Integer,Rule>();

    public RuleBasedPredicate(Set<Rule> rules, Set<Rule> excludeRules) {
        Function<Rule, Integer> indexFunction =  new Function<Rule, Integer>() {
            @Override
            public Integer apply(Rule input) {
                return input.getMessage().getId();
            }
        };
        // uniqueIndex throws IllegalArgumentException if two rules share a message id, so each id
        // may appear at most once per set.
        includedMsgIds = rules != null ? Maps.uniqueIndex(rules, indexFunction) : new HashMap<Integer, Rule>();
        excludedMsgIds = excludeRules != null ? Maps.uniqueIndex(excludeRules, indexFunction) : new HashMap<Integer, Rule>();
    }

    @Override
    public boolean apply(final ApiDifference input) {

        // For example, with includes {7002} and excludes {7002}, a difference with id 7002 is
        // rejected here before the include set is consulted.
        if(excludedMsgIds.containsKey(input.getMessage().getId()))
        {
            return false;
        }

        if (includedMsgIds.size() > 0)
        {
            if (includedMsgIds.containsKey(input.getMessage().getId()))
            {
                return true;
            } else {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

}

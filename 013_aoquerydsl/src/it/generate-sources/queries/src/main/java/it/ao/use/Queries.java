/*
 * Builds a filter from the query types QIssueLink and QProject: unresolved issues whose project id
 * matches p, where p's name is the argument.
 */
package it.ao.use;

import com.mysema.query.types.expr.BooleanExpression;
import it.ao.query.QIssueLink;
import it.ao.query.QProject;

public class Queries {
    public static BooleanExpression openIssuesOf(String project) {
        QIssueLink issue = new QIssueLink("issue");
        QProject p = new QProject("p");
        return issue.RESOLVED.isFalse().and(issue.PROJECT_ID.eq(p.ID)).and(p.NAME.eq(project));
    }
}

/*
 * Entity on the IssueLink table: read-only, with a reference to Project beside its own plain
 * values.
 */
package it.ao.entities;

import java.util.Date;

import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

@Table("IssueLink")
public interface IssueLink extends RawEntity<Integer> {
    String getIssueKey();
    Project getProject();
    boolean isResolved();
    Date getCreated();
}

/*
 * Entity on the Project table, with a settable name and a read-only budget.
 */
package it.ao.entities;

import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

@Table("Project")
public interface Project extends RawEntity<Integer> {
    String getName();
    void setName(String name);
    long getBudget();
}

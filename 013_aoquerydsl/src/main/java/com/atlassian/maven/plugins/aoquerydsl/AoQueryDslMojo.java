/*
 * Generates Querydsl SQL classes from Active Objects entities. It scans a package for classes
 * annotated with @Table, has an Active Objects entity manager build their tables in an in-memory
 * HSQLDB database, then reads that database's JDBC metadata with Querydsl's MetaDataExporter to
 * write source files. The output directory is then added as a compile source root. Table names get
 * the configured prefix when they are created, and the exporter filters on and strips that same
 * prefix, so both steps must receive one value.
 */
package com.atlassian.maven.plugins.aoquerydsl;

import com.google.common.annotations.VisibleForTesting;
import com.mysema.query.sql.codegen.MetaDataExporter;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.builder.EntityManagerBuilderWithDatabaseProperties;
import net.java.ao.schema.Case;
import net.java.ao.schema.Table;
import net.java.ao.schema.UnderscoreFieldNameConverter;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.reflections.Reflections;

@Mojo(name = "generate-sources", defaultPhase = LifecyclePhase.GENERATE_SOURCES, requiresDependencyResolution = ResolutionScope.COMPILE)
public class AoQueryDslMojo extends AbstractMojo {
    /**
     * The schema is built in memory, so no external database is needed, but the HSQLDB driver must
     * be available to the plugin.
     */
    private static final String IN_MEMORY_URL = "jdbc:hsqldb:mem:qdslgen";
    private static final String DEFAULT_USERNAME = "sa";
    private static final String DEFAULT_PASSWORD = "";
    private static final String DEFAULT_SCHEMA = "PUBLIC";

    @Component
    private MavenProject project;

    //the directory where we will make our generated classes, default is project/target/generated-sources/qdsl
    @Parameter(defaultValue = "${project.build.directory}/generated-sources/qdsl")
    private String outputDirectory;

    //the package to search for the AO entity classes in
    @Parameter(required = true)
    private String inputPackage;

    //The generated QDsl entity classes will be in this java package
    @Parameter(required = true)
    private String outputPackage;

    //the AO prefix which is added to the beginning of each AO table-name
    @Parameter(required = true)
    private String aoPrefix;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        final Set<Class<?>> aoTableClasses = extractClasses(inputPackage);
        try {
            generateQdslMappings(aoTableClasses, outputDirectory, aoPrefix, outputPackage);
        } catch (SQLException e) {
            throw new MojoExecutionException("Generating the mappings threw an SQL exception. Check that you have the hsql driver setup as a dependency of the plugin", e);
        }
        // This runs only after generation succeeds; any exception thrown above skips it.
        project.addCompileSourceRoot(outputDirectory);
    }

    @VisibleForTesting
    Set<Class<?>> extractClasses(String searchPackage) {
        final Reflections reflections = new Reflections(searchPackage);
        final Set<Class<?>> aoTableClasses = reflections.getTypesAnnotatedWith(Table.class);
        getLog().info("A search of the package " + searchPackage + "found this many classes with the @Table annotation " + aoTableClasses.size());
        for (Class<?> aoTableClass : aoTableClasses) {
           getLog().info("This class has the @Table annotation so will be processed " + aoTableClass.getCanonicalName());
        }
        return aoTableClasses;
    }

    @VisibleForTesting
    void generateQdslMappings(Collection<Class<?>> aoTableClasses, String outputDirectory, String exportTablePrefix, String outputPackage) throws SQLException {

        getLog().info("setting up AO database");
        EntityManagerBuilderWithDatabaseProperties entityManagerBuilder = EntityManagerBuilder.url(IN_MEMORY_URL)
                .username(DEFAULT_USERNAME).password(DEFAULT_PASSWORD).schema(DEFAULT_SCHEMA).auto();

        // Each entity's table name gets the prefix, so the LIKE pattern and the naming strategy
        // below can find it and strip it again.
        entityManagerBuilder = entityManagerBuilder.tableNameConverter(new AoQueryDslTableNameConverter(exportTablePrefix));
        // Column names are derived from entity field names in upper-case underscore form.
        entityManagerBuilder = entityManagerBuilder.fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER));

        final EntityManager entityManager = entityManagerBuilder.build();

        // A generic array cannot be created directly, so a raw Class array is made and cast. It is
        // sized to the collection so that toArray fills this array in place.
        @SuppressWarnings("unchecked") final Class<? extends RawEntity<?>> holdingArray[] = new Class[aoTableClasses.size()];
        // This creates the tables for the scanned entities in the empty in-memory database, giving
        // the exporter real metadata to read.
        entityManager.migrateDestructively(aoTableClasses.toArray(holdingArray));
        getLog().info("finished setting up database, about to start Query DSL mapping file generation");

        final MetaDataExporter exporter = new MetaDataExporter();
        exporter.setPackageName(outputPackage);
        exporter.setTargetFolder(new File(outputDirectory));
        // "%" is the SQL LIKE wildcard, so only tables whose names start with the prefix are
        // exported; with prefix "AO_X_" the pattern is "AO_X_%".
        exporter.setTableNamePattern(exportTablePrefix + "%");
        // With key export turned off, only table and column classes are generated.
        exporter.setExportForeignKeys(false);
        exporter.setExportPrimaryKeys(false);
        // Class names drop the prefix before camel casing, so table "AO_X_ISSUE" is converted from
        // "ISSUE".
        exporter.setNamingStrategy(new DropAoPrefixNamingStrategy(exportTablePrefix));

        final Connection connection = entityManager.getProvider().getConnection();
        // The connection is closed in the finally block, so it is released even when export
        // throws.
        try {
            exporter.export(connection.getMetaData());
        } finally {
            connection.close();
        }
        getLog().info("Query DSL mapping file generation complete");
    }
}

/*
 * Runs a Maven goal that scans the build with OWASP Dependency-Check and with SpotBugs plus the
 * FindSecBugs plugin, then writes one HTML summary of both. execute first copies bundled classpath
 * resources (exclude filter, suppression file, stylesheet) into a fresh temp directory, then runs
 * each tool through mojo-executor unless it is skipped. It turns the SpotBugs XML into HTML with
 * xml-maven-plugin. For each tool, xmlSummary counts severe findings in the XML report with an
 * XPath query. The resulting ReportSummary list goes through aggregate_report.xsl into
 * seccheck_report.html. tempFileList is shared by getTempFile and clearFiles, and everything it
 * holds is deleted in a finally block.
 */
package com.atlassian.maven.plugins;

import static org.twdata.maven.mojoexecutor.MojoExecutor.artifactId;
import static org.twdata.maven.mojoexecutor.MojoExecutor.attribute;
import static org.twdata.maven.mojoexecutor.MojoExecutor.configuration;
import static org.twdata.maven.mojoexecutor.MojoExecutor.element;
import static org.twdata.maven.mojoexecutor.MojoExecutor.executeMojo;
import static org.twdata.maven.mojoexecutor.MojoExecutor.executionEnvironment;
import static org.twdata.maven.mojoexecutor.MojoExecutor.goal;
import static org.twdata.maven.mojoexecutor.MojoExecutor.groupId;
import static org.twdata.maven.mojoexecutor.MojoExecutor.name;
import static org.twdata.maven.mojoexecutor.MojoExecutor.plugin;
import static org.twdata.maven.mojoexecutor.MojoExecutor.version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.twdata.maven.mojoexecutor.MojoExecutor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Bound to pre-integration-test by default, which Maven runs after package, so compiled classes
 * and jars are already in the build directory when the scan looks for them.
 */
@Mojo( name = "seccheck", defaultPhase = LifecyclePhase.PRE_INTEGRATION_TEST)
public class AtlassianSCAPlugin
    extends AbstractMojo
{

    /**
     * Classpath name of the stylesheet that turns spotbugsXml.xml into spotbugs_report.html; it is
     * copied into the temp directory and passed to the transform as a file URL.
     */
    public static final String SPOTBUGS_XSL = "spotbugs.xsl";
	/**
	 * Matched against a bare file name with String.matches, so the whole name must fit: "A.class"
	 * and "lib.jar" match, "A.classes" does not.
	 */
	public static final String JAR_OR_CLASS_FILE_RE = ".*\\.(class|jar)$";
	public static final String APK_FILE_RE= ".*\\.[apk]$";
	public static final String DEPENDENCY_CHECK_VERSION = "5.0.0-M1";
	public static final String SPOTBUGS_VERSION = "4.7.3.6";
	
	/**
	 * Default report level quick
	 */
	public enum ReportLevel{
		/**
		 * Each constant names a bundled exclude filter on the plugin classpath. ALL and CUSTOM
		 * carry null, so no filter is copied and SpotBugs gets no bundled filter; CUSTOM takes the
		 * user's exclude filter alone.
		 */
		QUICK("quick-exclude.xml"), 
		SLOW("slow-exclude.xml"), 
		ALL(null), //report everything
		CUSTOM(null);
		private String excludeFilter;
		ReportLevel(String excludeFilter){
			this.excludeFilter=excludeFilter;
		}
		public String getExcludeFilter() {
			return excludeFilter;
		}
	}
    
    /**
     * Holds the temp directory and every resource copied into it during this run; clearFiles
     * deletes each entry in list order.
     */
    private List<File> tempFileList=new ArrayList<File>();
    
	/**
	 * One row of the aggregated report: the severe-finding count, the HTML report path relative to
	 * outputDirectory (null when either report file is missing) and the tool label.
	 */
	private static class ReportSummary{
		int criticalIssues;
		String detailHtmlLink;
		String tool;
		public int getCriticalIssues() {
			return criticalIssues;
		}
		public String getDetailHtmlLink() {
			return detailHtmlLink;
		}
		public ReportSummary(int criticalIssues, String detailHtmlLink, String tool) {
			this.criticalIssues = criticalIssues;
			this.detailHtmlLink = detailHtmlLink;
			this.tool=tool;
		}
		public String getTool() {
			return tool;
		}
	}

    /**
     * SpotBugs writes its XML and HTML here, and the aggregated report is written here too;
     * execute creates the directory if it is absent.
     */
    @Parameter(defaultValue = "${project.build.directory}/secreports", property = "outputDir", required = true )
    private File outputDirectory;
    
    @Parameter(property = "project", required = true, readonly = true)
    private MavenProject project;
    
    @Parameter( property = "session", required = true, readonly = true)
    private MavenSession session;
    
    /**
     * Given by constant name, for example -DreportLevel=SLOW; the level decides which bundled
     * exclude filter, if any, is copied.
     */
    @Parameter(property="reportLevel", defaultValue="QUICK",required=true)
    private ReportLevel reportLevel;
    
    @Parameter(property="skipDependencyCheck", defaultValue="false", required=true)
    private boolean skipDependencyCheck;
    
    @Parameter(property="skipSpotBugs", defaultValue="false", required=true)
    private boolean skipSpotBugs=false;

    /**
     * The property is read as "exludeFilterFile", so it must be passed under that spelling. It is
     * used with the bundled filter of the report level, or alone with CUSTOM.
     */
    @Parameter(property="exludeFilterFile", defaultValue="", required=false)
    private String excludeFilterFile="";

    @Parameter(property="excludeBugsFile", defaultValue="", required=false)
    private String excludeBugsFile;
   
    /**
     * Dependency-Check reports are read from here, and this tree is searched for .class or .jar
     * files before SpotBugs is run.
     */
    @Parameter(defaultValue = "${project.build.directory}")
    private File projectBuildDir;
    
    @Component
    private BuildPluginManager pluginManager;

    public void execute() throws MojoExecutionException {
        if ( !outputDirectory.exists() )
        {
        	outputDirectory.mkdirs();
        }
        
        // A directory of this run's own, so that parallel scans do not share the copied files.
        File tempdir;
        try {
        	tempdir=Files.createTempDirectory("seccheck").toFile();
        } catch (IOException e) {
        	throw new MojoExecutionException("Could not create a temp directory", e);
        }
        // Registered before any file is copied into it, so clearFiles reaches the directory even
        // when a copy fails.
        tempFileList.add(tempdir);
        // Null for ALL and CUSTOM, because those levels carry no filter name and getTempFile
        // returns null for it.
        File exclude=this.getTempFile(reportLevel.getExcludeFilter(), tempdir);
        // Copied before the try below, so a missing resource escapes execute as the
        // RuntimeException from getTempFile rather than a MojoExecutionException.
        File suppression=this.getTempFile("dc_suppress.xml", tempdir);
        String excludeFilterFileStr;
        // With QUICK and a user filter "my.xml", the value becomes
        // "<temp>/quick-exclude.xml,my.xml". With CUSTOM it is "my.xml", and with ALL it is null.
        if(exclude==null) {
        	//report levels without a bundled filter file
        	excludeFilterFileStr=reportLevel==ReportLevel.CUSTOM&&excludeFilterFile!=null&&excludeFilterFile.length()>0?excludeFilterFile:null;
        }
        else if(excludeFilterFile!=null&&excludeFilterFile.length()>0) {
        	//multiple filter files are supported
        	excludeFilterFileStr=exclude.getAbsolutePath()+","+excludeFilterFile;
        }
        else {
        	excludeFilterFileStr=exclude.getAbsolutePath();
        }
        File spotbugXsl=this.getTempFile(SPOTBUGS_XSL, tempdir);
        
		// Filled in run order, Dependency-Check first, which is also the row order in the
		// aggregated report.
		List<ReportSummary> summaries=new ArrayList<ReportSummary>();
        
        try {            
            if(!skipDependencyCheck) {
	            // The aggregate goal writes every format, including the XML and HTML that
	            // xmlSummary looks up by fixed name; this version writes them to the build
	            // directory, whatever outputDirectory says. The XPath counts dependencies, not
	            // vulnerabilities: a jar with three findings with a CVSS v2 or v3 score of 7.5 or
	            // above counts once.
	            executeMojo(
	                    plugin(
	                            groupId("org.owasp"), artifactId("dependency-check-maven"), version(DEPENDENCY_CHECK_VERSION)
	                    ),
	                    goal("aggregate"),
	                    configuration(
	                            element(name("outputDirectory"),outputDirectory.getAbsolutePath()),
	                            element(name("format"), "ALL"),
	                            element(name("suppressionFiles"),suppression.getAbsolutePath())
	                    ),
	                    executionEnvironment(
	                            project,
	                            session,
	                            pluginManager
	                    )
	            );
              //parse the dependencycheck report to see if there is any vulnerability with high and critical severity
	        	summaries.add
	        	(xmlSummary(projectBuildDir, "dependency-check-report.xml",
	        								"dependency-check-report.html",
	        								"count(analysis/dependencies/dependency[vulnerabilities/vulnerability[number(cvssV2/score)>=7.5 or number(cvssV3/baseScore)>=7.5]])",
	        								"DependencyCheck "+DEPENDENCY_CHECK_VERSION));
            }
	            
            // SpotBugs needs both conditions: at least one .class or .jar anywhere under the build
            // directory, and a non-empty compile classpath. The classpath call can throw a
            // dependency-resolution exception, which the catch below wraps.
            if(!skipSpotBugs&&supportFile(this.projectBuildDir,JAR_OR_CLASS_FILE_RE)//class/jar files only
            		&&project.getCompileClasspathElements()!=null&&project.getCompileClasspathElements().size()>0) {
            	// A mutable list so that excludeBugsFile can be appended only when it is given.
            	List<MojoExecutor.Element> configList=new ArrayList<MojoExecutor.Element>();
            	configList.addAll(Arrays.asList(	
	                    element(name("plugins"),
						        element(name("plugin"),
						            element(name("groupId"), "com.h3xstream.findsecbugs"),
						            element(name("artifactId"), "findsecbugs-plugin"),
						            element(name("version"), "LATEST")
						    )
		 			),
	                 element(name("excludeFilterFile"), excludeFilterFileStr),
	                 element(name("spotbugsXmlOutputDirectory"),outputDirectory.getAbsolutePath()),
	                 element(name("xmlOutputDirectory"),outputDirectory.getAbsolutePath()),
	                 element(name("xmlOutput"), "true"),
	                 element(name("maxHeap"),"2048")
            	));
            	// Only a non-empty value is passed on, so an unset or blank parameter leaves
            	// SpotBugs with no baseline bugs file.
            	if(excludeBugsFile!=null&&excludeBugsFile.length()!=0) {
            		configList.add(
            				element(name("excludeBugsFile"), excludeBugsFile)
            		);
            	}
            	
	                // Writes spotbugsXml.xml into outputDirectory. The FindSecBugs version
	                // "LATEST" is resolved by Maven at run time.
	                executeMojo(
	                    plugin(
	                            groupId("com.github.spotbugs"), artifactId("spotbugs-maven-plugin"), version(SPOTBUGS_VERSION)
	                    ),
	                    goal("spotbugs"),
	                    configuration(
	                    		configList.toArray(new MojoExecutor.Element[configList.size()])
	                    ),
	                    executionEnvironment(
	                            project,
	                            session,
	                            pluginManager
	                    )
	            );
	                // Must follow the spotbugs run and precede xmlSummary. It reads
	                // spotbugsXml.xml from outputDirectory, applies the copied stylesheet, and the
	                // RegExpFileMapper renames the output to spotbugs_report.html in the same
	                // directory. xmlSummary counts nothing unless that HTML file exists.
	                executeMojo(
	                		plugin(
	                		    groupId("org.codehaus.mojo"),
	                		    artifactId("xml-maven-plugin"),
	                		    version("1.0.1")
	                			),
	                		    goal("transform"),
		                		configuration(
		                		    element("transformationSets",
		                		        element("transformationSet",
		                		            element("dir", outputDirectory.getAbsolutePath()),
		                		            element("outputDir", outputDirectory.getAbsolutePath()),
		                		            element("includes",
		                		                element("include", "spotbugsXml.xml")
		                		            ),
		                		            element("stylesheet", spotbugXsl.toURI().toURL().toString() ),
		                		            element("fileMappers",
		                		                element("fileMapper",
		                		                        attribute("implementation", "org.codehaus.plexus.components.io.filemappers.RegExpFileMapper"),
		                		                        element("pattern", "spotbugsXml.xml"),
		                		                        element("replacement", "spotbugs_report.html")
		                		                )
		                		            )
		                		         )
		                		     )
		                		),
	                		    		                    executionEnvironment(
	                		                project,
	                		                session,
	                		                pluginManager
	                		        )
	                		);
	                	//parse the spotbugs report to see if there is any bug with rank below 10
	                summaries.add(xmlSummary(outputDirectory, "spotbugsXml.xml",
								"spotbugs_report.html",
								"count(//BugInstance[number(@rank)<10])",
								"SpotBugs"));
            }
     
            // Runs even when both tools were skipped; the report then has no rows.
            createAggregatedReport(summaries);
        } catch (Exception e) {
        	// Wraps any failure, whether a tool run, a missing report stylesheet or an XPath
        	// error, so the build stops with this message.
        	throw new MojoExecutionException("Error scanning the build", e);
        }finally {
        	// Runs on success and failure alike, so copied filters are not left in the system temp
        	// directory.
        	clearFiles();
        }
    }
    /**
     * Builds an in-memory <reports> tree with one <report> per summary. For example,
     * Dependency-Check with 2 and SpotBugs with 0 become two elements with criticalIssues "2" and
     * "0". The tree is rendered through aggregate_report.xsl into seccheck_report.html.
     */
    private void createAggregatedReport(List<ReportSummary> summaries) throws ParserConfigurationException,
			TransformerException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();
		// The root is never appended to the document; the DOMSource below is given this element
		// directly.
		Element root=doc.createElement("reports");
		for(ReportSummary report:summaries) {
			Element reportElement=doc.createElement("report");
			reportElement.setAttribute("tool", report.getTool());
			reportElement.setAttribute("link", report.getDetailHtmlLink());
			reportElement.setAttribute("criticalIssues", String.valueOf(report.criticalIssues));
			// Set only when both report files were found, so the stylesheet can tell a missing
			// report from a clean one.
			if(report.getDetailHtmlLink()!=null) {
				reportElement.setAttribute("htmlLink", report.getDetailHtmlLink());
			}
			root.appendChild(reportElement);
			getLog().info("summary for report "+report.tool);
		}
		
		// Loaded from the plugin's own classpath, not from the project being scanned.
		URL xsltURL=this.getClass().getClassLoader().getResource("aggregate_report.xsl");
	    Transformer transformer;
	    try (InputStream xslt=xsltURL.openStream()) {
	        // The stylesheet's URL is given as its system id, so relative references inside it
	        // resolve next to it.
	        Source xsltSource = new StreamSource(xslt,
	                                             xsltURL.toExternalForm());
	    
	        TransformerFactory transFact =
	            TransformerFactory.newInstance( );
	        // The stylesheet is compiled here, so closing its stream at the end of this block does
	        // not affect the later transform.
	        transformer =
	            transFact.newTransformer( xsltSource );
	    }
	    DOMSource xmlSource=new DOMSource(root);
	    // Overwrites any report from an earlier run.
	    Result xmlOutput = new StreamResult(new File(outputDirectory,"seccheck_report.html" ));
	    
	    transformer.transform(xmlSource, xmlOutput);
	}
	/**
     * assume that every file is for analysis umless there is no class/jar
	 * @param file
     * @param fileNamePattern 
	 * @return
	 */
	private boolean supportFile(File file, String fileNamePattern) {
		// A missing path counts as nothing to scan.
		if(!file.exists()) {
        	return false;
        }
		if(file.isFile()) {
			return file.getName().matches(fileNamePattern);
		}
		else if(file.isDirectory()) {
			// Lists one directory level and recurses into each entry; anyMatch stops at the first
			// hit, for example target/classes/com/x/A.class yields true. The try-with-resources
			// closes the directory stream.
			try (Stream<Path> items=Files.list(file.toPath());) {
				return items.anyMatch(f->supportFile(f.toFile(),fileNamePattern));
			} catch (IOException e) {
				// A listing error is only logged, and that directory then counts as holding no
				// match.
				this.getLog().error(e);
				//don't break, continue
			}
		}
		return false;
	}

	/**
	 * clear all the temp file generated during the scan
	 */
	private void clearFiles() {
		//clean up filter files
		tempFileList.stream().filter(f->f.exists()).forEach(f->{
			// deleteQuietly removes directories recursively and ignores errors. The temp directory
			// is first in the list, so its copied files are already gone when reached, and the
			// exists filter skips them because the stream checks each element in turn.
			FileUtils.deleteQuietly(f);
		});
	}

	/**
	 * copy the filter file from class path to temp folder if reportlevel is specified, or copy the dependencycheck_suppression.xml file
	 * @param filterFileName
	 * @return
	 */
	private File getTempFile(String filterFileName, File tempdir) {
		//copy the filter file to a temp file
		if(filterFileName!=null) {
			getLog().debug("filterfilestring"+filterFileName);
		}
		// A null or empty name copies nothing and yields null, which is how ALL and CUSTOM end up
		// without a bundled filter.
		if(filterFileName!=null&&filterFileName.length()!=0) {
			ClassLoader classLoader=this.getClass().getClassLoader();
	        // The copy keeps the resource's name inside the per-run temp directory.
	        File filterFile=new File(tempdir,filterFileName);
	        try (InputStream ins=classLoader.getResourceAsStream(filterFileName)) {
				// A resource missing from the plugin classpath fails the run instead of silently
				// dropping the filter.
				if(ins==null) {
					throw new RuntimeException("could not find the filter file on the classpath");
				}
				FileUtils.copyInputStreamToFile(ins, filterFile);
			} catch (IOException e) {
				throw new RuntimeException("could not copy the filter file "+filterFileName+" to "+tempdir, e);
			}
	        // Recorded so clearFiles removes it after the scan.
	        this.tempFileList.add(filterFile);
	        return filterFile;
		}
		else {
			return null;
		}
	}
	/**
	 * Both reports, in the directory the tool wrote them to, must exist to count issues. The link
	 * is the HTML report's path relative to the output directory, where seccheck_report.html sits.
	 */
	private ReportSummary xmlSummary(File reportDir, String xmlFile, String htmlFile, String xpathExp, String toolName) {
		File xmlReport=new File(reportDir,xmlFile);
	    File htmlReport=new File(reportDir,htmlFile);
	    int criticalIssues=0;
	    if(xmlReport.exists()&&htmlReport.exists()) {
	    	// With outputDirectory target/secreports, Dependency-Check's
	    	// target/dependency-check-report.html gives "../dependency-check-report.html", and
	    	// SpotBugs gives "spotbugs_report.html".
	    	String link=outputDirectory.getAbsoluteFile().toPath().relativize(htmlReport.getAbsoluteFile().toPath()).toString();
	    	return new ReportSummary(xpathQueryOccurrence(xmlReport, xpathExp),link,toolName);
	    }
	    else {
	    	// Missing reports yield zero issues and no link rather than an error.
	    	return new ReportSummary(0,null,toolName);
	    }
	}
	private static long countOccurrence(File file,String regex) throws IOException {
		// Counts lines whose entire text matches the regex, since String.matches anchors at both
		// ends.
		return Files.lines(file.toPath()).filter(l->l.matches(regex)).count();
	}
	
	/**
	 * The XPath result is a Double truncated to int. Any read, parse or evaluation error fails the
	 * scan.
	 */
	private static int xpathQueryOccurrence(File file,String xpathExp) {
		try (FileInputStream fileIS = new FileInputStream(file)) {
		
	      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	      //no external entities when reading the reports
	      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      // Entity references stay as nodes in the tree instead of being replaced by their text.
	      builderFactory.setExpandEntityReferences(false);
	      DocumentBuilder builder= builderFactory.newDocumentBuilder();
	      Document xmlDocument = builder.parse(fileIS);
	      XPath xPath = XPathFactory.newInstance().newXPath();
	      // XPath count() returns a whole number as a Double, so 3.0 becomes 3.
	      Double count=(Double)xPath.compile(xpathExp).evaluate(xmlDocument, XPathConstants.NUMBER);
	      return count.intValue();
		} catch (Exception e) {
			// The file path goes in the message; execute wraps this again into a
			// MojoExecutionException.
			throw new IllegalStateException("Could not count the issues in "+file, e);
		}
		 
      
	}

}

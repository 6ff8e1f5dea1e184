def generated = new File(basedir, 'queries/target/generated-sources/qdsl/it/ao/query')
assert generated.list().toList().sort() == ['QIssueLink.java', 'QProject.java']
def issue = new File(generated, 'QIssueLink.java').text
assert issue.contains('super(QIssueLink.class, forVariable(variable), "PUBLIC", "AO_ABC_ISSUE_LINK");')
['ISSUE_KEY = createString("ISSUE_KEY")', 'PROJECT_ID = createNumber("PROJECT_ID", Integer.class)',
 'RESOLVED = createBoolean("RESOLVED")', 'CREATED = createDateTime("CREATED"', 'ID = createNumber("ID", Integer.class)'].each {
    assert issue.contains(it)
}
assert new File(generated, 'QProject.java').text.contains('"AO_ABC_PROJECT"')
assert new File(basedir, 'queries/target/classes/it/ao/use/Queries.class').isFile()
def empty = new File(basedir, 'queries/target/generated-sources/empty')
def emptyFiles = []
if (empty.exists()) {
    empty.eachFileRecurse(groovy.io.FileType.FILES) { emptyFiles << it }
}
assert emptyFiles.isEmpty()
assert new File(basedir, 'build.log').text.contains('A search of the package it.ao.nonefound this many classes with the @Table annotation 0')
true

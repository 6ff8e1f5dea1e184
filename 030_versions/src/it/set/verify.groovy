def v = '2.0-$1\\x'
def text = { new File(basedir, it).text }
assert text('pom.xml').contains("<version>$v</version>")
assert text('a/pom.xml').count("<version>$v</version>") == 1
assert text('a/pom.xml').contains('<version>3.0</version>')
assert text('b/pom.xml').contains("<parent><groupId>it.versions</groupId><artifactId>parent</artifactId><version>$v</version></parent><artifactId>b</artifactId><version>$v</version>")
assert text('b/pom.xml').count("<version>$v</version>") == 3
assert ['pom.xml', 'a/pom.xml', 'b/pom.xml'].every { !text(it).contains('<version>1.0</version>') }

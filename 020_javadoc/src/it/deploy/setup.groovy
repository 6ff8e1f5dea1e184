// what the javadoc plugin leaves under target/apidocs
def docs = new File(basedir, 'target/apidocs/apidocs')
new File(docs, 'it/javadoc').mkdirs()
new File(docs, 'index.html').text = '<html>index</html>'
new File(docs, 'it/javadoc/Sample.html').text = '<html>Sample</html>'
true

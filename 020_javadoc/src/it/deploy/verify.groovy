def site = new File(basedir, 'site/docs/1.0')
assert new File(site, 'index.html').text == '<html>index</html>'
assert new File(site, 'it/javadoc/Sample.html').text == '<html>Sample</html>'
assert new File(basedir, 'build.log').text.contains('No Javadocs were generated. Skipping upload execution.')
assert !new File(basedir, 'no-docs/site').exists()

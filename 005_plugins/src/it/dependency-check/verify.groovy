def summary = new File(basedir, 'target/secreports/seccheck_report.html').text
assert summary =~ '<td>DependencyCheck 5.0.0-M1</td>\\s*<td>1</td>\\s*<td><a href="../dependency-check-report.html">'
assert new File(basedir, 'target/dependency-check-report.xml').text.contains('CVE-2015-7501')
true

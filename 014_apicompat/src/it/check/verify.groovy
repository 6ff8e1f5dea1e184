def log = new File(basedir, 'build.log').text
assert log.contains('Found 2 compatibility errors')
assert log.contains('[WARNING] METHOD_REMOVED it.lib.Api#a()')
assert log.contains('[WARNING] METHOD_SCOPE_REDUCED it.lib.Api#b()')
assert log.count('BUILD SUCCESS') == 3
true

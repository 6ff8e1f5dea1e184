System.properties.remove('it.pdk.server').destroy()
def log = new File(basedir, 'build.log').text
assert log.contains('Plugin it.pdk.sample uninstalled: not installed: it.pdk.sample')
assert log.contains('Plugin Uploaded Successfully')
assert log.contains('Plugin it.pdk.sample uninstalled: uninstalled it.pdk.sample (sample-1.0.jar)')
assert log.contains('Plugins rescanned: plugins: it.pdk.sample')
assert log.contains('I am missing a username to access confluence.')
assert new File(basedir, 'server-plugins').list() as List == ['sample-1.0.jar']
true

def lines = { new File(basedir, "target/$it").readLines() }
def white = lines('whitelist.txt')
def black = lines('blacklist.txt')
[white, black].each { assert it == it.toSorted(String.CASE_INSENSITIVE_ORDER) }
assert white.containsAll(['it.classlist.Holder', 'it.classlist.Item', 'java.util.List', 'java.lang.Class',
        'it.classlist.Result', 'it.classlist.Argument', 'java.rmi.RemoteException', 'java.lang.String',
        'org.apache.commons.lang.NullArgumentException'])
assert !white.contains('it.classlist.Unrelated') && !white.contains('it.classlist.Service')
assert !white.any { it.startsWith('javax.annotation.') }
assert black.contains('it.classlist.Holder') && !black.contains('it.classlist.Item')
assert !black.any { it.startsWith('javax.annotation.') }
assert lines('whitelist-only.txt') == white
assert !new File(basedir, 'target/skipped-blacklist.txt').exists()
true

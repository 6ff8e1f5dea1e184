assert new File(basedir, 'build.log').text.contains('Congratulations ! Validation has been done successfully !!')
def broken = new File(basedir, 'build.log').text
assert broken.contains('Func Test XML contains errors.')
assert broken =~ /broken\.xml: .*/
assert !broken.contains('one.xml:')

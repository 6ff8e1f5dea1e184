def out = new File(basedir, 'target/soy-js')
def page = new File(out, 'pages/page.soy.js').text
assert page.contains('it.pages.page = function(opt_data')
assert page.contains("'Welcome, ' + (opt_data.user)")
def list = new File(out, 'widgets/list.soy.js').text
assert list.contains('it.widgets.list = function(opt_data')
assert list.contains('instanceof Array')
assert list.contains("'Nothing here'")
true

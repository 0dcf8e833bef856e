"""Writes an R class for each library package, holding the names in that library's R.txt with
the ids of the app's R.txt (as the Android Gradle plugin does), and com.obnomex.p4plib.R with
the styleables declared in p4plib_attrs.xml (no nested style class).
args: app-R.txt aars-dir p4plib_attrs.xml out-dir"""
import os, re, sys
import xml.etree.ElementTree as ET

app_r, aars, p4plib_attrs, out = sys.argv[1:5]

def read_symbols(path):
    table = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table

app = read_symbols(app_r)

def write_r(package, keys):
    types = {}
    for t, n in keys:
        if (t, n) in app:
            types.setdefault(t, []).append(n)
    d = os.path.join(out, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for t in sorted(types):
            f.write('  public static final class %s {\n' % t)
            for n in sorted(set(types[t])):
                kind, value = app[(t, n)]
                if kind == 'int[]':
                    f.write('    public static final int[] %s = %s;\n' % (n, value))
                else:
                    f.write('    public static final int %s = %s;\n' % (n, value))
            f.write('  }\n')
        f.write('}\n')

packages = {}
for name in sorted(os.listdir(aars)):
    d = os.path.join(aars, name)
    rtxt, manifest = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not (os.path.isfile(rtxt) and os.path.isfile(manifest)):
        continue
    package = ET.parse(manifest).getroot().get('package')
    if not package or os.path.getsize(rtxt) == 0:
        continue
    packages.setdefault(package, set()).update(read_symbols(rtxt).keys())
for package, keys in packages.items():
    write_r(package, keys)

if os.path.isfile(p4plib_attrs):
    keys = set()
    for st in ET.parse(p4plib_attrs).getroot().iter('declare-styleable'):
        sname = st.get('name')
        keys.add(('styleable', sname))
        for attr in st.iter('attr'):
            aname = attr.get('name')
            keys.add(('styleable', sname + '_' + aname.replace(':', '_')))
            if ':' not in aname:
                keys.add(('attr', aname))
    write_r('com.obnomex.p4plib', keys)

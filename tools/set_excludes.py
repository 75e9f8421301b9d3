#!/usr/bin/env python3
"""tools/set_excludes.py FILELIST: rewrites the pom's compiler excludes so that exactly the .java files
under src/main/java that FILELIST does not name stay out of the build ."""
import os, re, sys
keep = set(l.strip() for l in open(sys.argv[1]) if l.strip())
out = []
for root, _, files in os.walk('src/main/java'):
    for f in files:
        p = os.path.join(root, f)
        if f.endswith('.java') and p not in keep:
            out.append(p[len('src/main/java/'):])
lines = ''.join(f'            <exclude>{p}</exclude>\n' for p in sorted(out))
pom = open('pom.xml').read()
pom = re.sub(r'(<!-- Left out for now: see README.md -->\n)(.*?)(          </excludes>)',
             lambda m: m.group(1) + lines + m.group(3), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(out), 'left out')

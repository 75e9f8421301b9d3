#!/usr/bin/env python3
"""Run from the project root: rewrites src/main/res/values/public.xml (and ids.xml) so that every
resource that res/ defines keeps the id that src/main/java/com/selberio/neteyeFree/R.java gives it."""
import os, re, sys
R = open('src/main/java/com/selberio/neteyeFree/R.java').read()
ids = {}
cur = None
for line in R.splitlines():
    m = re.match(r'\s*public static final class (\w+)', line)
    if m: cur = m.group(1); continue
    m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
    if m and cur: ids[(cur, m.group(1))] = m.group(2)
res = 'src/main/res'
defined = set()
plus_ids = set()
for d in sorted(os.listdir(res)):
    typ = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        p = os.path.join(res, d, f)
        text = open(p, errors='replace').read() if f.endswith('.xml') else ''
        for m in re.finditer(r'@\+id/(\w+)', text): plus_ids.add(m.group(1))
        if typ == 'values':
            if f in ('public.xml',): continue
            for m in re.finditer(r'<(string-array|integer-array|string|color|dimen|bool|integer|style|attr|array|declare-styleable|item)\b([^>]*)>', text):
                tag, attrs = m.group(1), m.group(2)
                n = re.search(r'name="([\w.]+)"', attrs)
                if not n: continue
                name = n.group(1).replace('.', '_')
                if tag in ('string-array', 'integer-array'): tag = 'array'
                if tag == 'item':
                    t = re.search(r'type="(\w+)"', attrs)
                    if not t: continue
                    tag = t.group(1)
                if tag == 'declare-styleable': continue
                defined.add((tag, name))
        else:
            defined.add((typ, f.split('.')[0]))
for i in plus_ids: defined.add(('id', i))
idnames = sorted(n for t, n in defined if t == 'id')
with open(os.path.join(res, 'values', 'ids.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in idnames: o.write(f'\t<item type="id" name="{n}" />\n')
    o.write('</resources>\n')
missing = []
with open(os.path.join(res, 'values', 'public.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n in sorted(defined):
        if (t, n) in ids: o.write(f'\t<public type="{t}" name="{n}" id="{ids[(t, n)]}" />\n')
        else: missing.append(f'{t}/{n}')
    o.write('</resources>\n')
if missing: print('not in R.java (no fixed id):', ' '.join(missing), file=sys.stderr)

#!/usr/bin/env python3
"""After a merge conflict in pom.xml: keeps our side of each conflict hunk (the excludes are derived
again right after with fixpoint.sh and set_excludes.py)."""
import re
s = open('pom.xml').read()
s = re.sub(r'<<<<<<< [^\n]*\n(.*?)=======\n.*?>>>>>>> [^\n]*\n', lambda m: m.group(1), s, flags=re.S)

open('pom.xml', 'w').write(s)

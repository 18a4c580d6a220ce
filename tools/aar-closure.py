#!/usr/bin/env python3
"""Maintenance tool (not run by the build): compute the flat closure of AAR dependencies.

Maven cannot follow AAR graphs: KMP root modules (androidx.compose.ui:ui, coil3 coil-compose ...)
name their -android variant without <type>aar</type>, old POMs name AARs as jars, and siblings are
pinned with [x] ranges. This walks the POMs like Gradle would (highest version wins, root KMP
module -> its -android variant, JetBrains Compose Multiplatform redirects dropped) and prints
<dependency> lines: every AAR flat with all transitive deps excluded, plus the plain jars the AARs
name directly (Maven resolves those jars' own deps normally).
usage: aar-closure.py roots.txt [other-module/pom.xml] --write module/pom.xml
  roots.txt: group:artifact:version per line; a second pom names AARs already merged elsewhere
  (android-deps for android-test-deps), which are left out. --write replaces the lines between
  <!-- BEGIN aar-closure --> and <!-- END aar-closure --> in that pom (else: print them).
Kotlin and kotlinx-coroutines jars are printed without a version: the parent's BOMs set it.
"""
import os, re, subprocess, sys
WRITE = None
if '--write' in sys.argv:
    i = sys.argv.index('--write'); WRITE = sys.argv[i + 1]; del sys.argv[i:i + 2]
from functools import cmp_to_key
M2 = os.path.expanduser('~/.m2/repository')
DROP_GROUP_PREFIX = ('org.jetbrains.compose.', 'org.jetbrains.androidx.', 'org.jetbrains.skiko')
DROP = {('org.jetbrains.compose.components', 'components-resources')}  # KMP root of the android AAR we list

def vkey(v):
    out = []
    for x in re.split(r'[.-]', v):
        out.append((1, int(x), '') if x.isdigit() else (0, 0, x))
    return out
def cmpv(a, b):
    ka, kb = vkey(a), vkey(b)
    for x, y in zip(ka, kb):
        if x != y:
            if x[0] != y[0]: return 1 if x[0] > y[0] else -1  # number beats qualifier (1.0 > 1.0-alpha)
            return -1 if x < y else 1
    if len(ka) == len(kb): return 0
    longer = ka if len(ka) > len(kb) else kb
    nxt = longer[min(len(ka), len(kb))]
    r = 1 if nxt[0] == 1 else -1
    return r if len(ka) > len(kb) else -r

def pom_path(g, a, v):
    return os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')
def fetch_pom(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(os.path.dirname(os.path.abspath(__file__)), 'pom-get.xml'), 'dependency:get', '-Dtransitive=false', f'-Dartifact={g}:{a}:{v}:pom'],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return open(p, encoding='utf-8').read() if os.path.exists(p) else None

def tag(x, t):
    m = re.search(rf'<{t}>\s*([^<]*?)\s*</{t}>', x)
    return m.group(1) if m else None
def deps_of(pom):
    pom = re.sub(r'<dependencyManagement>.*?</dependencyManagement>', '', pom, flags=re.S)
    pom = re.sub(r'<!--.*?-->', '', pom, flags=re.S)
    out = []
    for d in re.findall(r'<dependency>(.*?)</dependency>', pom, flags=re.S):
        if (tag(d, 'optional') or '') == 'true': continue
        if (tag(d, 'scope') or 'compile') not in ('compile', 'runtime'): continue
        v = tag(d, 'version') or ''
        v = v.strip('[]()').split(',')[0]
        out.append((tag(d, 'groupId'), tag(d, 'artifactId'), v, tag(d, 'type') or 'jar'))
    return out
def packaging(pom):
    return tag(re.sub(r'<dependencies>.*', '', pom, flags=re.S), 'packaging') or 'jar'

ROOTS = set()
def normalize(g, a, v):
    if (g, a) not in ROOTS and (g.startswith(DROP_GROUP_PREFIX) or (g, a) in DROP): return None
    pom = fetch_pom(g, a, v)
    if pom is None: return ('?', g, a, v)
    for (dg, da, dv, dt) in deps_of(pom):
        if dg == g and da == a + '-android':   # KMP root -> Android variant
            return normalize(dg, da, dv or v)
    return (packaging(pom), g, a, v)

best = {}    # (g,a) -> version
kind = {}
cons = {}    # Gradle-style constraints (published as <dependencyManagement>): version floors
def constraints_of(pom):
    m = re.search(r'<dependencyManagement>(.*?)</dependencyManagement>', pom, flags=re.S)
    if not m: return []
    out = []
    for d in re.findall(r'<dependency>(.*?)</dependency>', m.group(1), flags=re.S):
        v = (tag(d, 'version') or '').strip('[]()').split(',')[0]
        if v and '$' not in v: out.append((tag(d, 'groupId'), tag(d, 'artifactId'), v))
    return out
roots = [l.strip().split(':') for l in open(sys.argv[1]) if l.strip() and not l.startswith('#')]
queue = [(r[0], r[1], r[2]) for r in roots]
ROOTS.update((r[0], r[1]) for r in roots)
PROVIDED = set()   # (g,a) already in another unpacked set (the main one), given as 2nd argument
if len(sys.argv) > 2:
    PROVIDED = set(re.findall(r'<groupId>([^<]*)</groupId><artifactId>([^<]*)</artifactId>', open(sys.argv[2]).read()))
BOM_MANAGED = ('org.jetbrains.kotlin', 'org.jetbrains.kotlinx')
SKIP = {('org.jetbrains.kotlin', 'kotlin-stdlib-common'), ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk7'), ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk8')}
seen = set()
while True:
    while queue:
        g, a, v = queue.pop()
        if (g, a, v) in seen or not v or '$' in v: continue
        seen.add((g, a, v))
        n = normalize(g, a, v)
        if n is None: continue
        pk, g, a, v = n
        k = (g, a)
        if k in PROVIDED: continue
        if k in best and cmpv(best[k], v) >= 0: continue
        best[k] = v; kind[k] = pk
        if pk != 'aar': continue          # plain jars: Maven follows them itself
        pom = fetch_pom(g, a, v)
        for (dg, da, dv, dt) in deps_of(pom):
            queue.append((dg, da, dv))
        for (cg, ca, cv) in constraints_of(pom):
            if (cg, ca) not in cons or cmpv(cv, cons[(cg, ca)]) > 0: cons[(cg, ca)] = cv
    # constraints raise the version of modules that are in the graph (as Gradle does)
    for k in list(best):
        if kind[k] == 'aar' and k in cons and cmpv(cons[k], best[k]) > 0 and (k[0], k[1], cons[k]) not in seen:
            queue.append((k[0], k[1], cons[k]))
    if not queue: break
# a KMP root (or pre-KMP AAR) superseded by its -android variant carries the same classes: drop it
for (g, a) in list(best):
    if (g, a + '-android') in best: del best[(g, a)]
EX = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
out = []
for (g, a) in sorted(best):
    v = best[(g, a)]; pk = kind[(g, a)]
    if (g, a) in SKIP: continue
    if pk == 'aar':
        out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>{EX}</dependency>')
    elif pk == '?':
        out.append(f'    <!-- POM not found: {g}:{a}:{v} -->')
    elif g == 'org.jetbrains.kotlin' or (g == 'org.jetbrains.kotlinx' and a.startswith('kotlinx-coroutines')):
        out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId></dependency>')
    else:
        out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>')
text = '\n'.join(out) + '\n'
if WRITE:
    pom = open(WRITE).read()
    b = pom.index('<!-- BEGIN aar-closure -->'); e = pom.index('    <!-- END aar-closure -->')
    pom = pom[:b] + '<!-- BEGIN aar-closure -->\n' + text + pom[e:]
    open(WRITE, 'w').write(pom)
else:
    sys.stdout.write(text)

#!/usr/bin/env python3
"""Resolve AndroidX/Material dependencies the way Gradle would, with Maven's own collector:
highest version wins, and a dependency is an AAR when its POM says <packaging>aar</packaging>
(newer AndroidX POMs name AAR dependencies without <type>aar</type>, so Maven alone looks for jars).

usage: flatten.py [--xml SCOPE] [--minus FILE] WORKDIR G:A:V[:type] ...
  --xml SCOPE  print <dependency> elements (scope SCOPE, every one with a *:* exclusion) instead of lines
  --minus FILE leave out the G:A listed (as lines of a previous run) in FILE
Writes WORKDIR/pom.xml and iterates `mvn dependency:tree -Dverbose` (POMs only, no artifact is
downloaded) until every group:artifact resolves at the highest version requested anywhere.
Prints the flat list: one `G:A:V:type:scope` line per artifact of the closure (also written to
WORKDIR/flat.txt, for a later --minus)."""
import glob, os, re, subprocess, sys
from itertools import zip_longest

REPO = os.path.expanduser("~/.m2/repository")

def key(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r"[.-]", v)]

def newer(a, b):
    for x, y in zip_longest(key(a), key(b), fillvalue=(0, 0)):
        if x != y:
            return x > y
    return False

def packaging(g, a, v):
    pom = os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")
    if not os.path.exists(pom):
        return None
    m = re.search(r"<packaging>([^<]+)</packaging>", open(pom, errors="replace").read())
    return m.group(1) if m else "jar"

def constraints(g, a, v):
    """<dependencyManagement> of an AndroidX POM: the versions Gradle aligns its sibling modules to."""
    pom = os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")
    if not os.path.exists(pom):
        return []
    t = open(pom, errors="replace").read()
    m = re.search(r"<dependencyManagement>(.*?)</dependencyManagement>", t, re.S)
    out = []
    for d in re.findall(r"<dependency>(.*?)</dependency>", m.group(1) if m else "", re.S):
        f = lambda k: (re.search(f"<{k}>\\s*([^<]*?)\\s*</{k}>", d) or [None, None])[1]
        if f("groupId") and f("artifactId") and f("version") and re.fullmatch(r"[\w.\-]+", f("version")) \
                and f("scope") != "import":
            out.append((f("groupId"), f("artifactId"), f("version")))
    return out

def write_pom(work, roots, managed):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>\n"
        for g, a, v, t in roots)
    mg = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>\n"
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>\n"
        for (g, a), (v, t) in sorted(managed.items()))
    open(os.path.join(work, "pom.xml"), "w").write(f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>flat</groupId><artifactId>flat</artifactId><version>1</version><packaging>pom</packaging>
<dependencyManagement><dependencies>
{mg}</dependencies></dependencyManagement>
<dependencies>
{deps}</dependencies></project>
""")

# g:a:type[:classifier]:version:scope; a classified artifact (joda-time:no-tzdb) stands for the plain one
NODE = re.compile(r"[+\\]- \(?([\w.\-]+):([\w.\-]+):(\w+):(?:[\w.\-]+:)?([\w.\-]+):(compile|runtime|provided|test|system)(.*)")

def main():
    args = sys.argv[1:]
    xml_scope, minus = None, set()
    while args and args[0].startswith("--"):
        if args[0] == "--xml":
            xml_scope = args[1]; args = args[2:]
        elif args[0] == "--minus":
            minus = {tuple(l.split(":")[:2]) for l in open(args[1]) if l.strip()}; args = args[2:]
        else:
            sys.exit("unknown option " + args[0])
    work, specs = args[0], args[1:]
    os.makedirs(work, exist_ok=True)
    roots = []
    for s in specs:
        p = s.split(":")
        roots.append((p[0], p[1], p[2], p[3] if len(p) > 3 else "aar"))
    managed = {(g, a): (v, t) for g, a, v, t in roots}
    for _ in range(40):
        write_pom(work, roots, managed)
        out = subprocess.run(["mvn", "-B", "-q", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", "-Dverbose", "-DoutputFile=tree.txt"],
                             cwd=work, capture_output=True, text=True)
        if out.returncode != 0:
            # exact-version ranges ([1.6.1,1.6.1]) that clash: pin the artifact at the highest of them
            m = re.search(r"Could not resolve version conflict among \[(.*?)\] ->", out.stdout, re.S)
            if m:
                best = {}
                for g, a, t, v in re.findall(r"-> ([\w.\-]+):([\w.\-]+):(\w+):\[([\w.\-]+),", m.group(1)):
                    if (g, a) not in best or newer(v, best[(g, a)][0]):
                        best[(g, a)] = (v, t)
                for ga, (v, t) in best.items():
                    managed[ga] = (v, "aar" if (packaging(ga[0], ga[1], v) or t) == "aar" else "jar")
                continue
            sys.exit("dependency:tree failed:\n" + out.stdout[-3000:] + out.stderr[-3000:])
        highest, chosen, scopes = {}, {}, {}
        for line in open(os.path.join(work, "tree.txt")):
            m = NODE.search(line)
            if not m:
                continue
            g, a, t, v, scope, rest = m.groups()
            req = v
            mm = re.search(r"version managed from ([\w.\-]+)", rest)
            if mm:
                req = mm.group(1)
            for cand in (req, v):
                if (g, a) not in highest or newer(cand, highest[(g, a)]):
                    highest[(g, a)] = cand
            if not line.lstrip("| ").startswith(("+- (", "\\- (")):
                chosen[(g, a)] = v
                scopes[(g, a)] = scope
        # Gradle also honours the constraints AndroidX publishes (their POMs' <dependencyManagement>)
        for (g, a), v in list(chosen.items()):
            for g2, a2, v2 in constraints(g, a, v):
                if (g2, a2) in chosen and newer(v2, highest[(g2, a2)]):
                    highest[(g2, a2)] = v2
        changed = False
        for ga, hv in highest.items():
            if ga in chosen and newer(hv, chosen[ga]) and managed.get(ga, (None,))[0] != hv:
                pk = packaging(ga[0], ga[1], hv) or "jar"
                managed[ga] = (hv, "aar" if pk == "aar" else "jar")
                changed = True
        if not changed:
            break
    flat = open(os.path.join(work, "flat.txt"), "w")
    for (g, a), v in sorted(chosen.items()):
        if (g, a) in minus:
            continue
        pk = packaging(g, a, v) or "jar"
        t = "aar" if pk == "aar" else ("pom" if pk == "pom" else "jar")
        flat.write(f"{g}:{a}:{v}:{t}:{scopes[(g, a)]}\n")
        if xml_scope is None:
            print(f"{g}:{a}:{v}:{t}:{scopes[(g, a)]}")
        elif t != "pom" and not (g == "org.jetbrains.kotlin" and a.startswith("kotlin-stdlib")):
            typ = "" if t == "jar" else f"<type>{t}</type>"
            sc = "" if xml_scope == "compile" else f"<scope>{xml_scope}</scope>"
            print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{sc}"
                  f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")

main()

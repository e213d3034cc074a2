#!/usr/bin/env python3
"""Writes res/values/ids.xml and res/values/public.xml from R.java and what res/ defines.

public.xml pins every resource that res/ defines to the id that the given R.java holds, so aapt's ids
match the R that is compiled. ids.xml defines each R.id that the code or a layout names.
Run from the project root after adding or removing a resource: python3 tools/gen_public.py
"""
import os
import re
import glob

R_JAVA = "src/main/java/com/nordenia/nsuperseller/R.java"

r = {}
kind = None
for line in open(R_JAVA, encoding="utf-8"):
	m = re.search(r"class (\w+) \{", line)
	if m:
		kind = m.group(1)
		continue
	m = re.search(r"int (\w+) = (\d+);", line)
	if m:
		r.setdefault(kind, {})[m.group(1)] = int(m.group(2))

defined = {}
for path in glob.glob("res/*/*"):
	folder = os.path.basename(os.path.dirname(path)).split("-")[0]
	name = os.path.basename(path).split(".")[0]
	if folder == "values":
		if os.path.basename(path) in ("public.xml", "ids.xml"):
			continue
		text = open(path, encoding="utf-8").read()
		for tag, attrs in re.findall(r"<(string-array|integer-array|array|string|color|dimen|style|item)\b([^>]*)>", text):
			t = re.search(r'type="([^"]+)"', attrs)
			if tag == "item" and not t:
				continue
			n = re.search(r'name="([^"]+)"', attrs).group(1)
			typ = t.group(1) if t else ("array" if tag.endswith("array") else tag)
			defined.setdefault(typ, set()).add(n)
	else:
		defined.setdefault(folder, set()).add(name)

used_ids = set()
for path in glob.glob("src/main/java/**/*.java", recursive=True) + glob.glob("stubs/**/*.java", recursive=True):
	if path.endswith("/R.java"):
		continue
	used_ids |= set(re.findall(r"R\.id\.(\w+)", open(path, encoding="utf-8").read()))
for path in glob.glob("res/layout*/*.xml") + glob.glob("res/menu/*.xml"):
	used_ids |= set(re.findall(r'@\+?id/(\w+)', open(path, encoding="utf-8").read()))
ids = sorted(i for i in used_ids if i in r["id"])
missing = sorted(i for i in used_ids if i not in r["id"])
if missing:
	print("ids not in R.java (aapt numbers them itself):", " ".join(missing))

with open("res/values/ids.xml", "w", encoding="utf-8") as f:
	f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for i in ids:
		f.write('\t<item type="id" name="%s"/>\n' % i)
	f.write("</resources>\n")
defined["id"] = set(ids)

with open("res/values/public.xml", "w", encoding="utf-8") as f:
	f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
	for typ in sorted(defined):
		for n in sorted(defined[typ]):
			if n in r.get(typ, {}):
				f.write('\t<public type="%s" name="%s" id="0x%08x"/>\n' % (typ, n, r[typ][n]))
			else:
				print("not in R.java:", typ, n)
	f.write("</resources>\n")

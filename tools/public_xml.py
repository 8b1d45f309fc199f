#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that src/main/res defines, pinned to the id
that the hand-written settings R.java gives it. Fails on a resource that R.java lacks, and on a
layout @+id that values/ does not define.
Run from the project's root after adding or removing a resource."""
import os, re, sys
import xml.etree.ElementTree as ET

RES = 'src/main/res'
R_JAVA = 'src/main/java/com/amazon/bueller/settings/R.java'
ANDROID = '{http://schemas.android.com/apk/res/android}'

ids = {}
kind = None
for line in open(R_JAVA):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = int(m.group(2), 0)

defined = set()
layout_ids = set()
for folder in sorted(os.listdir(RES)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        path = os.path.join(RES, folder, name)
        if kind != 'values':
            defined.add((kind, name.split('.')[0]))
            if name.endswith('.xml'):
                for el in ET.parse(path).iter():
                    for value in el.attrib.values():
                        if value.startswith('@+id/'):
                            layout_ids.add(('id', value[5:]))
            continue
        if name == 'public.xml':
            continue
        for el in ET.parse(path).getroot():
            tag, res_name = el.tag, el.get('name')
            if tag == 'declare-styleable':
                for attr in el:
                    if not attr.get('name').startswith('android:'):
                        defined.add(('attr', attr.get('name')))
                    for value in attr:
                        defined.add(('id', value.get('name')))
                continue
            if tag == 'item':
                tag = el.get('type')
            elif tag.endswith('-array'):
                tag = 'array'
            elif tag == 'attr':
                for value in el:
                    defined.add(('id', value.get('name')))
            defined.add((tag, res_name))

# aapt pins an id only when values/ defines it (e.g. in values/ids.xml).
undeclared = sorted(layout_ids - defined)
if undeclared:
    sys.exit('ids used as @+id but not defined in values/: %s' % undeclared)

def rid(d):
    return ids.get((d[0], d[1].replace('.', '_')))

missing = sorted(d for d in defined if rid(d) is None)
if missing:
    sys.exit('not in R.java: %s' % missing)
with open(os.path.join(RES, 'values', 'public.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n'
              '<!-- Pins each resource to the id that the hand-written R.java files give it.\n'
              '     Written by tools/public_xml.py. -->\n<resources>\n')
    for kind, name in sorted(defined, key=rid):
        out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (kind, name, rid((kind, name))))
    out.write('</resources>\n')

#!/usr/bin/env python3
"""Android build step for Maven (exec-maven-plugin, phase generate-sources): python3 android.py TARGET EXCLUSIONS

Inputs, written by maven-dependency-plugin: TARGET/aar-main.txt and TARGET/aar-test.txt (the resolved AAR files,
':'-separated) and TARGET/android-framework.jar (framework resources for aapt).
 1. mirrors src/main/java into TARGET/app-src, less the files matched by EXCLUSIONS (the pom's build.exclusions);
 2. writes TARGET/AndroidManifest.xml: src/main/AndroidManifest.xml with the application id of BuildConfig.java;
 3. makes TARGET/assets: src/main/assets plus db.sqlite3 built from the schema src/main/db/db.sql;
 4. unzips every AAR into TARGET/aar/<name>/ and puts the contents of its classes.jar and libs/*.jar into
    TARGET/classes (test-scope AARs: TARGET/test-classes), so Maven's compile and test class paths see them;
 5. rewrites the few aapt2-only constructs in the AARs' res/ files that Debian's aapt (v1) rejects;
 6. runs aapt: src/main/res + every AAR's res/ -> TARGET/resources.ap_ (for Robolectric), the app's R.java
    (package com.galvira.auroraboard) and TARGET/aapt/R.txt (all symbols with their final ids);
 7. writes R.java for each library package with just the symbols of its own R.txt, final ids taken from
    TARGET/aapt/R.txt (as the Android Gradle plugin does).
"""
import fnmatch, os, re, shutil, sqlite3, subprocess, sys, zipfile

os.chdir(os.path.dirname(os.path.abspath(__file__)))
T = sys.argv[1] if len(sys.argv) > 1 else 'target'
EXCLUSIONS = (sys.argv[2] if len(sys.argv) > 2 else '').split()
APP = 'src/main/java/com/galvira/auroraboard'
R_PACKAGE = 'com.galvira.auroraboard'


def aars(listing):
    text = open(listing).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def mirror_sources():
    out = os.path.join(T, 'app-src')
    shutil.rmtree(out, ignore_errors=True)
    for dp, _, fs in os.walk('src/main/java'):
        for f in fs:
            path = os.path.join(dp, f)
            rel = os.path.relpath(path, APP)
            if any(fnmatch.fnmatch(rel, x) for x in EXCLUSIONS):
                continue
            dst = os.path.join(out, os.path.relpath(path, 'src/main/java'))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.abspath(path), dst)


def manifest():
    app_id = re.search(r'APPLICATION_ID = "([^"]+)"', open(os.path.join(APP, 'BuildConfig.java')).read()).group(1)
    text = open('src/main/AndroidManifest.xml').read().replace('${applicationId}', app_id)
    open(os.path.join(T, 'AndroidManifest.xml'), 'w').write(text)


def assets():
    out = os.path.join(T, 'assets')
    shutil.rmtree(out, ignore_errors=True)
    if os.path.isdir('src/main/assets'):
        shutil.copytree('src/main/assets', out)
    os.makedirs(out, exist_ok=True)
    db = sqlite3.connect(os.path.join(out, 'db.sqlite3'))
    db.executescript(open('src/main/db/db.sql').read())
    db.commit()
    db.close()


def unpack(aar, classes_dir):
    d = os.path.join(T, 'aar', os.path.basename(aar)[:-len('.aar')])
    with zipfile.ZipFile(aar) as z:
        z.extractall(d)
    libs = os.path.join(d, 'libs')
    jars = [os.path.join(d, 'classes.jar')] + ([os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else [])
    for j in jars:
        if os.path.isfile(j):
            with zipfile.ZipFile(j) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if n != 'META-INF/MANIFEST.MF'])
    return d


def aapt1_compatible(res):
    """aapt2-only syntax -> aapt1 syntax (values are unchanged)."""
    files = [os.path.join(dp, f) for dp, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
    texts = {f: open(f, encoding='utf-8').read() for f in files}
    macros = {m.group(1): m.group(2).strip() for t in texts.values()
              for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', t, re.S)}
    for f, t in texts.items():
        o = t
        t = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', t, flags=re.S)            # <macro> ...
        t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)              # ... inlined
        t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)          # <id name=/>
        t = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', t)  # format on android: attr
        t = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>', r'<attr name="\1"/>', t)
        t = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>',                 # 30% as a dimen
                   r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        if os.path.basename(os.path.dirname(f)).split('-')[0] != 'values':
            t = t.replace('"@id/', '"@+id/')                                                  # forward @id refs
        if t != o:
            open(f, 'w', encoding='utf-8').write(t)


def symbols(r_txt):
    """R.txt lines: 'int attr name 0x7f010000' or 'int[] styleable Name { 0x.., 0x.. }' -> {(type, name): (jtype, value)}"""
    out = {}
    for line in open(r_txt):
        jtype, rtype, name, value = line.strip().split(' ', 3)
        out[(rtype, name)] = (jtype, value)
    return out


def write_library_r(package, wanted, final, out_root):
    classes = {}
    for rtype, name in sorted(wanted):
        if (rtype, name) in final:
            classes.setdefault(rtype, []).append((name,) + final[(rtype, name)])
    java = [f'package {package};', '', 'public final class R {']
    for rtype in sorted(classes):
        java.append(f'  public static final class {rtype} {{')
        java += [f'    public static final {jtype} {name} = {value};' for name, jtype, value in classes[rtype]]
        java.append('  }')
    java.append('}')
    d = os.path.join(out_root, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(java) + '\n')


def main():
    mirror_sources()
    manifest()
    assets()
    for d in ('aar', 'generated-sources/r'):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    for d in ('classes', 'test-classes', 'generated-sources/r'):
        os.makedirs(os.path.join(T, d), exist_ok=True)
    res_args, libraries = [], {}  # package -> R.txt files (None: no R.txt)
    for aar in aars(os.path.join(T, 'aar-main.txt')):
        d = unpack(aar, os.path.join(T, 'classes'))
        res = os.path.join(d, 'res')
        has_res = any(files for _, _, files in os.walk(res))
        if has_res:
            aapt1_compatible(res)
            res_args += ['-S', res]
        r_txt = os.path.join(d, 'R.txt')  # the library's symbols; no R.txt (old AARs): give it every symbol
        if os.path.getsize(r_txt) > 0 if os.path.isfile(r_txt) else has_res:
            package = re.search(r'<manifest[^>]*?\spackage="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
            libraries.setdefault(package, []).append(r_txt if os.path.isfile(r_txt) else None)
    for aar in aars(os.path.join(T, 'aar-test.txt')):
        unpack(aar, os.path.join(T, 'test-classes'))
    os.makedirs(os.path.join(T, 'aapt'), exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(T, 'AndroidManifest.xml'), '--custom-package', R_PACKAGE, '-S', 'src/main/res', *res_args,
           '-A', os.path.join(T, 'assets'),
           '-I', os.path.join(T, 'android-framework.jar'),
           '-J', os.path.join(T, 'generated-sources/r'), '--output-text-symbols', os.path.join(T, 'aapt'),
           '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    final = symbols(os.path.join(T, 'aapt', 'R.txt'))
    for package, r_txts in libraries.items():
        wanted = set().union(*(symbols(r) if r else final for r in r_txts))
        write_library_r(package, wanted, final, os.path.join(T, 'generated-sources/r'))
    print(f'android.py: {len(res_args) // 2} library res dirs, {len(final)} symbols, R.java for the app and {len(libraries)} libraries')


if __name__ == '__main__':
    sys.exit(main())

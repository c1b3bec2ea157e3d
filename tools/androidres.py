#!/usr/bin/env python3
"""Android packaging steps for the Maven build (no Android SDK, Debian's aapt v1).

Called by the build at generate-sources: androidres.py BASEDIR TARGETDIR
1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their
   classes.jar and libs/*.jar go into target/classes (main) or target/test-classes (test only);
2. copies each library's res, fixing what aapt v1 rejects (<id name=.../>, android:lStar);
3. writes values/public.xml from the given R.java into a copy of the app res, so that aapt keeps
   every id of R.java, runs aapt, and fails when a defined id differs from R.java;
4. writes one R.java per library package (from its R.txt, with the merged table's values);
5. writes Robolectric's com/android/tools/test_config.properties;
6. merges the assets (the app's, each library's, and dist/mermaid.min.js of the npm package
   mermaid, packed once into target/) into target/androidres/assets for aapt and Robolectric.
The given R.java stays the app's R; aapt's own R goes to target/androidres/gen, not a source root.
"""
import os
import re
import shutil
import subprocess
import sys
import tarfile
import zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = "http://schemas.android.com/apk/res/android"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
LSTAR_ID = 0x01010647
MERMAID_VERSION = "12.4.1"
ET.register_namespace("android", ANDROID_NS)


def read_text(path):
    with open(path, encoding="utf-8") as handle:
        return handle.read()


def write_text(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path) and read_text(path) == text:
        return
    with open(path, "w", encoding="utf-8") as handle:
        handle.write(text)


def unpack_aars(aar_dir, work_dir, classes_dir):
    """Unzips each AAR once; returns [(name, unpacked folder)]."""
    unpacked = []
    if not os.path.isdir(aar_dir):
        return unpacked
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        dest = os.path.join(work_dir, name[:-4])
        stamp = os.path.join(dest, ".unpacked")
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
                aar.extractall(dest)
            jars = [os.path.join(dest, "classes.jar")]
            libs = os.path.join(dest, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as classes:
                        members = [m for m in classes.namelist() if not m.startswith("META-INF/")
                                   or m.startswith("META-INF/services/") or m.endswith(".kotlin_module")]
                        classes.extractall(classes_dir, members)
            open(stamp, "w").close()
        unpacked.append((name[:-4], dest))
    return unpacked


def fix_library_res(src, dest):
    """Copies a library's res, rewriting what aapt v1 cannot read."""
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(src, dest)
    for folder, _, files in os.walk(dest):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(folder, name)
            text = read_text(path)
            fixed = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', "", fixed)
            fixed = re.sub(r'\s+android:lStar="[^"]*"', "", fixed)
            if fixed != text:
                write_text(path, fixed)


def library_package(folder):
    root = ET.parse(os.path.join(folder, "AndroidManifest.xml")).getroot()
    return root.get("package")


def given_r(r_java):
    """(type, field) -> id of the given R.java."""
    ids, kind = {}, None
    for line in read_text(r_java).splitlines():
        match = re.search(r"class (\w+) \{", line)
        if match:
            kind = match.group(1)
            continue
        match = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if match and kind:
            ids[(kind, match.group(1))] = int(match.group(2), 16)
    return ids


def defined_resources(res_dir):
    """(type, field name) of every resource that the app res defines."""
    defined = set()
    for folder in sorted(os.listdir(res_dir)):
        path = os.path.join(res_dir, folder)
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(path)):
            if kind == "values":
                if not name.endswith(".xml") or name == "public.xml":
                    continue
                for item in ET.parse(os.path.join(path, name)).getroot():
                    tag = item.get("type") if item.tag == "item" else item.tag
                    tag = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(tag, tag)
                    defined.add((tag, item.get("name").replace(".", "_")))
            else:
                defined.add((kind, name.split(".")[0]))
    return defined


def write_public_xml(app_res, r_ids, names):
    defined = defined_resources(app_res)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, field), value in sorted(r_ids.items(), key=lambda kv: kv[1]):
        if (kind, field) in defined:
            lines.append(f'    <public type="{kind}" name="{names.get((kind, field), field)}" id="0x{value:08x}"/>')
    lines.append("</resources>")
    write_text(os.path.join(app_res, "values", "public.xml"), "\n".join(lines) + "\n")
    return defined


def resource_names(res_dir):
    """Field name -> resource name for styles, whose dots become underscores in R."""
    names = {}
    values = os.path.join(res_dir, "values")
    for name in os.listdir(values) if os.path.isdir(values) else []:
        if name.endswith(".xml") and name != "public.xml":
            for item in ET.parse(os.path.join(values, name)).getroot():
                if item.get("name"):
                    names[(item.tag, item.get("name").replace(".", "_"))] = item.get("name")
    return names


def merge_manifest(app_manifest, libraries, package, dest):
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    application = root.find("application")
    seen = {(child.tag, child.get(f"{{{ANDROID_NS}}}name")): child for child in application}
    for _, folder in libraries:
        path = os.path.join(folder, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        lib_app = ET.parse(path).getroot().find("application")
        if lib_app is None:
            continue
        for child in lib_app:
            key = (child.tag, child.get(f"{{{ANDROID_NS}}}name"))
            if key not in seen:
                seen[key] = child
                application.append(child)
            else:
                # One element declared by several libraries (androidx.startup's provider) gathers
                # their meta-data, as the platform's manifest merger does.
                names = {item.get(f"{{{ANDROID_NS}}}name") for item in seen[key]}
                seen[key].extend(item for item in child if item.get(f"{{{ANDROID_NS}}}name") not in names)
    text = ET.tostring(root, encoding="unicode").replace("${applicationId}", package)
    write_text(dest, '<?xml version="1.0" encoding="utf-8"?>\n' + text + "\n")


def parse_symbols(path):
    """R.txt: (type, name) -> (java type, value text)."""
    symbols = {}
    for line in read_text(path).splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def add_lstar(symbols):
    """Puts android:lStar back into ColorStateListItem, at its sorted place."""
    key = ("styleable", "ColorStateListItem")
    if key not in symbols or ("styleable", "ColorStateListItem_android_lStar") in symbols:
        return
    values = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", symbols[key][1])]
    index = sum(1 for v in values if v < LSTAR_ID)
    values.insert(index, LSTAR_ID)
    symbols[key] = ("int[]", "{ " + ", ".join(f"0x{v:08x}" for v in values) + " }")
    for (kind, name), (jtype, value) in list(symbols.items()):
        if kind == "styleable" and name.startswith("ColorStateListItem_") and int(value) >= index:
            symbols[(kind, name)] = (jtype, str(int(value) + 1))
    symbols[("styleable", "ColorStateListItem_android_lStar")] = ("int", str(index))


def write_library_r(package, r_txts, merged, out_dir):
    by_type = {}
    wanted = set()
    for r_txt in r_txts:
        wanted.update(parse_symbols(r_txt))
    for (kind, name) in sorted(wanted):
        if (kind, name) in merged:
            by_type.setdefault(kind, []).append((name, *merged[(kind, name)]))
    lines = [f"package {package};", "", "public final class R {", "    private R() {}"]
    for kind in sorted(by_type):
        lines.append(f"    public static final class {kind} {{")
        for name, jtype, value in sorted(by_type[kind]):
            lines.append(f"        public static final {jtype} {name} = {value};")
        lines.append("    }")
    lines.append("}")
    write_text(os.path.join(out_dir, *package.split("."), "R.java"), "\n".join(lines) + "\n")


def merge_assets(base, target, work, libraries):
    """One assets folder: each library's assets, the app's, and mermaid.min.js from npm."""
    assets = os.path.join(work, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for source in [os.path.join(folder, "assets") for _, folder in libraries] + [
            os.path.join(base, "src", "main", "assets")]:
        if os.path.isdir(source):
            shutil.copytree(source, assets, dirs_exist_ok=True)
    tarball = os.path.join(target, f"mermaid-{MERMAID_VERSION}.tgz")
    if not os.path.exists(tarball):
        # --prefer-offline lets npm's cache serve the package after a clean, without the network.
        subprocess.run(["npm", "pack", f"mermaid@{MERMAID_VERSION}", "--prefer-offline",
                        "--pack-destination", target], check=True, stdout=subprocess.DEVNULL)
    with tarfile.open(tarball) as archive, \
            open(os.path.join(assets, "mermaid.min.js"), "wb") as out:
        shutil.copyfileobj(archive.extractfile("package/dist/mermaid.min.js"), out)
    return assets


def main(base, target):
    package = "com.zallaro.remote"
    work = os.path.join(target, "androidres")
    main_libs = unpack_aars(os.path.join(target, "aar", "main"), os.path.join(work, "aar"),
                            os.path.join(target, "classes"))
    test_libs = unpack_aars(os.path.join(target, "aar", "test"), os.path.join(work, "aar"),
                            os.path.join(target, "test-classes"))
    libraries = main_libs + test_libs

    app_res = os.path.join(work, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(base, "src", "main", "res"), app_res)
    r_java = os.path.join(base, "src", "main", "java", *package.split("."), "R.java")
    r_ids = given_r(r_java)
    defined = write_public_xml(app_res, r_ids, resource_names(app_res))

    res_args = ["-S", app_res]
    for name, folder in libraries:
        if os.path.isdir(os.path.join(folder, "res")) and os.listdir(os.path.join(folder, "res")):
            fixed = os.path.join(work, "lib-res", name)
            fix_library_res(os.path.join(folder, "res"), fixed)
            res_args += ["-S", fixed]

    manifest = os.path.join(work, "AndroidManifest.xml")
    merge_manifest(os.path.join(base, "src", "main", "AndroidManifest.xml"), libraries, package, manifest)
    gen = os.path.join(work, "gen")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(work, "resources.ap_")
    assets = merge_assets(base, target, work, libraries)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", manifest, "-I", FRAMEWORK_RES, "-J", gen, "-F", apk,
               "--output-text-symbols", work, "--custom-package", package] + res_args
    command += ["-A", assets]
    subprocess.run(command, check=True)

    merged = parse_symbols(os.path.join(work, "R.txt"))
    add_lstar(merged)
    wrong = []
    for (kind, field), value in sorted(r_ids.items()):
        if (kind, field) in defined:
            got = merged.get((kind, field))
            if got is None or int(got[1], 16) != value:
                wrong.append(f"{kind}.{field}: R.java 0x{value:08x}, aapt {got[1] if got else 'missing'}")
    if wrong:
        sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(wrong))

    library_r = os.path.join(target, "generated-sources", "library-r")
    by_package = {}
    for _, folder in libraries:
        r_txt = os.path.join(folder, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            by_package.setdefault(library_package(folder), []).append(r_txt)
    for lib_package, r_txts in sorted(by_package.items()):
        if lib_package != package:
            write_library_r(lib_package, r_txts, merged, library_r)

    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    write_text(config, "\n".join([
        f"android_merged_manifest={manifest}",
        f"android_resource_apk={apk}",
        f"android_merged_assets={assets}",
        f"android_custom_package={package}",
    ]) + "\n")


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2]))

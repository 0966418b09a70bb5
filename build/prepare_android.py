#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
target/aar-files onto the classpath, compiles the resources with Debian's aapt (an R class for the app
and for each library package) and writes Robolectric's test_config.properties.

Usage: prepare_android.py <project dir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
unpacked = os.path.join(target, "aar")
APP_PACKAGE = "com.garlalin.agent.android"


def extract_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.endswith("module-info.class") or name.startswith("META-INF/versions/") \
                    or name == "META-INF/MANIFEST.MF":
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with jar.open(entry) as src, open(out, "wb") as dst:
                shutil.copyfileobj(src, dst)


def unpack(aar_path, class_dest):
    name = os.path.basename(aar_path)[:-4]
    dest = os.path.join(unpacked, name)
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar_path) as aar:
            aar.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            extract_jar(jar, class_dest)
    return dest


def fix_res(res_dir):
    """aapt 1 rewrites: <id name=".."/> items and the API 31 android:lStar attribute."""
    for root, _, files in os.walk(res_dir):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def aar_names(folder):
    if not os.path.isdir(folder):
        return []
    return sorted(f for f in os.listdir(folder) if f.endswith(".aar"))


main_aars = aar_names(os.path.join(target, "aar-files"))
packages, res_dirs, asset_dirs = [], [], []
for aar in main_aars:
    dest = unpack(os.path.join(target, "aar-files", aar), classes)
    manifest = os.path.join(dest, "AndroidManifest.xml")
    if os.path.isfile(manifest):
        match = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if match and match.group(1) not in packages:
            packages.append(match.group(1))
    res = os.path.join(dest, "res")
    if os.path.isdir(res) and os.listdir(res):
        fix_res(res)
        res_dirs.append(res)
    assets = os.path.join(dest, "assets")
    if os.path.isdir(assets):
        asset_dirs.append(assets)
for aar in aar_names(os.path.join(target, "aar-test")):
    if aar not in main_aars:
        unpack(os.path.join(target, "aar-test", aar), test_classes)

gen = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res")]
for res in res_dirs:
    cmd += ["-S", res]
for assets in asset_dirs:
    cmd += ["-A", assets]
cmd += ["-I", framework, "-J", gen, "--extra-packages", ":".join(p for p in packages if p != APP_PACKAGE),
        "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)
# src/main/java keeps the app's own R (its ids are pinned by res/values/public.xml): one R class only.
os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))

config_dir = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_custom_package=%s\n" % APP_PACKAGE)

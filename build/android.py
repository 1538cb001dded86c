#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here.

  explode AAR_DIR CLASSES_DIR
      Unzips each AAR in AAR_DIR into AAR_DIR/NAME, merges every classes.jar (and libs/*.jar) into CLASSES_DIR,
      and writes AAR_DIR/NAME/res-aapt: the library's res/ with the mechanical changes that Debian's aapt (v1,
      framework API 29) needs to link it (see fix_res), and AAR_DIR/packages.txt (NAME PACKAGE per line).
  resources PROJECT_DIR AAR_DIR OUT_DIR
      Runs aapt over src/main/res and the libraries' res-aapt: the R classes of the SDK and of every library go
      to OUT_DIR/src, with BuildConfig; the resource APK that Robolectric loads to OUT_DIR/resources.ap_, and
      the test_config.properties that points Robolectric at it to OUT_DIR/test-config.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
SDK_PACKAGES = ["com.dalvoza.androidsdk", "com.dalvoza.androidsdk.ui"]
BUILD_CONFIGS = ["com.dalvoza", "com.dalvoza.androidsdk.core"]


def explode(aar_dir, classes_dir):
    os.makedirs(classes_dir, exist_ok=True)
    packages = []
    for aar in sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar")):
        name = aar[:-4]
        dest = os.path.join(aar_dir, name)
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in filter(os.path.isfile, jars):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    target = os.path.join(classes_dir, entry)
                    if entry.startswith("META-INF/") or entry.endswith("/") or os.path.exists(target):
                        continue
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as out:
                        out.write(z.read(entry))
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append((name, re.search(r'package="([^"]+)"', manifest).group(1)))
        if os.path.isdir(os.path.join(dest, "res")):
            fix_res(os.path.join(dest, "res"), os.path.join(dest, "res-aapt"))
    with open(os.path.join(aar_dir, "packages.txt"), "w") as f:
        f.writelines(f"{n} {p}\n" for n, p in packages)


def fix_res(src, dest):
    """Libraries are built with aapt2 for newer platforms; aapt v1 with API 29's framework needs:
    resource folders for API 30 and above left out; <macro> inlined; <id> tags as <item type="id">;
    format dropped from redeclared android: attributes; fraction dimens as typed items; forward @id
    references in layouts as @+id; android:lStar (API 31) left out of styleables (see alias_lstar)."""
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                text = open(os.path.join(src, folder, f), encoding="utf-8").read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    shutil.rmtree(dest, ignore_errors=True)
    for folder in os.listdir(src):
        version = re.search(r"-v(\d+)$", folder)
        if version and int(version.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder))
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, os.path.join(dest, folder, f))
                continue
            text = open(path, encoding="utf-8").read()
            for _ in range(5):
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r"<id\b", '<item type="id"', text)
                text = re.sub(r'(<attr\b[^>]*name="android:[^"]+")[^>]*?(/?>)',
                              lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            elif folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dest, folder, f), "w", encoding="utf-8").write(text)


def alias_lstar(r_java):
    """core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar; with
    android:lStar left out it points at the library's own lStar attribute, which it falls back to."""
    text = open(r_java, encoding="utf-8").read()
    alias = re.search(r"public static int ColorStateListItem_lStar = (\w+);", text)
    if alias and "ColorStateListItem_android_lStar" not in text:
        text = text.replace(alias.group(0),
                            alias.group(0) + f"\n        public static int ColorStateListItem_android_lStar = {alias.group(1)};")
        open(r_java, "w", encoding="utf-8").write(text)


def resources(project_dir, aar_dir, out_dir):
    src_dir = os.path.join(out_dir, "src")
    shutil.rmtree(src_dir, ignore_errors=True)
    os.makedirs(src_dir)
    libraries = [line.split() for line in open(os.path.join(aar_dir, "packages.txt"))]
    res_dirs = [os.path.join(project_dir, "src/main/res")]
    res_dirs += [os.path.join(aar_dir, n, "res-aapt") for n, _ in libraries
                 if os.path.isdir(os.path.join(aar_dir, n, "res-aapt"))]
    packages = SDK_PACKAGES[1:] + sorted({p for _, p in libraries})
    apk = os.path.join(out_dir, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--non-constant-id", "--auto-add-overlay",
               "-M", os.path.join(project_dir, "src/main/AndroidManifest.xml"),
               "-I", FRAMEWORK_RES, "--extra-packages", ":".join(packages), "-J", src_dir, "-F", apk]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)
    for root, _, files in os.walk(src_dir):
        if "R.java" in files:
            alias_lstar(os.path.join(root, "R.java"))
    for package in BUILD_CONFIGS:
        folder = os.path.join(src_dir, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "BuildConfig.java"), "w") as f:
            f.write(f"package {package};\n\npublic final class BuildConfig {{\n"
                    "    public static final boolean DEBUG = false;\n}\n")
    config = os.path.join(out_dir, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\n"
                f"android_merged_manifest={os.path.join(project_dir, 'src/main/AndroidManifest.xml')}\n"
                f"android_custom_package={SDK_PACKAGES[0]}\n")


if __name__ == "__main__":
    {"explode": explode, "resources": resources}[sys.argv[1]](*sys.argv[2:])

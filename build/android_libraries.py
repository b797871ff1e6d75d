#!/usr/bin/env python3
"""Puts the Android libraries (AARs) on Maven's class path and builds the app's resource apk.

Maven puts no AAR on a class path, and the AARs' POMs name other AARs without a type.
So this script, run by exec-maven-plugin in generate-sources with the local repository:
  1. walks the POM graph from ROOTS level by level, the newest version of each library winning;
  2. downloads what is missing with a nested `mvn dependency:resolve` on a generated flat pom;
  3. unzips each library's classes into target/classes;
  4. merges the AARs' simple values into one overlay and runs aapt once, giving
     target/app-res.apk and the libraries' R classes (the app keeps its hand-written R.java);
  5. writes Robolectric's test_config.properties.
org.jetbrains* and junit are left to Maven (pom.xml).
"""
import os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOTS = [
    "androidx.compose.material3:material3-android:1.3.1",
    "androidx.activity:activity-compose:1.9.3",
    "androidx.datastore:datastore-preferences:1.1.1",
    "com.wireguard.android:tunnel:1.0.20260102",
    "androidx.compose.ui:ui-test-junit4-android:1.7.6",
]
LEFT_TO_MAVEN = ("org.jetbrains", "junit")
REPO = sys.argv[1]
TARGET = "target"
WORK = os.path.join(TARGET, "android-libraries")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SIMPLE_VALUES = {"string", "plurals", "dimen", "integer", "bool", "color", "style", "id", "item"}


def version_key(version):
    # Numbers compare as numbers; a pre-release (alpha, beta, rc) sorts before its release.
    parts = re.split(r"[.-]", version)
    return [(0, int(p), "") if p.isdigit() else (-1, 0, p) for p in parts] + [(0, -1, "")]


def path_of(group, artifact, version, extension):
    return os.path.join(REPO, *group.split("."), artifact, version, f"{artifact}-{version}.{extension}")


def download(coordinates, kind):
    """Fetches each (group, artifact, version, type) that is not in the local repository yet;
    returns those the registry does not serve."""
    missing = [c for c in coordinates if not os.path.exists(path_of(c[0], c[1], c[2], c[3]))]
    if not missing:
        return []
    entries = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v, t in missing)
    flat = os.path.join(WORK, f"{kind}.xml")
    with open(flat, "w") as out:
        out.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                  f'<groupId>local</groupId><artifactId>{kind}</artifactId><version>1</version>'
                  f'<dependencies>{entries}</dependencies></project>')
    subprocess.run(["mvn", "-B", "-q", "-f", flat, f"-Dmaven.repo.local={REPO}",
                    "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"], stdout=subprocess.DEVNULL)
    return [c for c in missing if not os.path.exists(path_of(c[0], c[1], c[2], c[3]))]


def read_pom(group, artifact, version):
    """Returns the packaging, the dependencies and the dependencyManagement entries of a POM."""
    root = ET.parse(path_of(group, artifact, version, "pom")).getroot()
    for element in root.iter():
        element.tag = element.tag.split("}")[-1]
    properties = {p.tag: (p.text or "") for p in root.findall("properties/*")}
    properties["project.version"] = version

    def entries(path):
        found = []
        for dep in root.findall(path):
            text = {child.tag: (child.text or "").strip() for child in dep}
            if text.get("scope", "compile") not in ("compile", "runtime") or text.get("optional") == "true":
                continue
            # Exact ranges such as [1.7.6] read as plain versions.
            dep_version = re.sub(r"\$\{([^}]+)}", lambda m: properties.get(m.group(1), m.group(0)),
                                 text.get("version", "").strip("[]"))
            if text.get("groupId", "").startswith(LEFT_TO_MAVEN) or not dep_version or "$" in dep_version \
                    or "," in dep_version:
                continue
            found.append((text["groupId"], text["artifactId"], dep_version))
        return found

    packaging = (root.findtext("packaging") or "jar").strip()
    return packaging, entries("dependencies/dependency"), entries("dependencyManagement/dependencies/dependency")


def resolve_graph():
    versions, packaging, constraints, refused = {}, {}, {}, set()
    level = [tuple(root.split(":")) for root in ROOTS]
    while level:
        # Reduce the level to the newest version per library before downloading anything;
        # dependencyManagement entries seen so far raise their family members too.
        newest = {}
        for group, artifact, version in level:
            key = (group, artifact)
            offered = [version, newest.get(key), versions.get(key), constraints.get(key)]
            newest[key] = max((v for v in offered if v and (key, v) not in refused), key=version_key)
        changed = {key: v for key, v in newest.items() if versions.get(key) != v}
        for group, artifact, version, _ in download([(g, a, v, "pom") for (g, a), v in changed.items()], "poms"):
            # A raise to a version the registry does not serve: the older one stays.
            if (group, artifact) not in versions:
                sys.exit(f"not served: {group}:{artifact}:{version}")
            refused.add(((group, artifact), version))
            del changed[(group, artifact)]
        versions.update(changed)
        level = []
        for (group, artifact), version in changed.items():
            packaging[(group, artifact)], dependencies, managed = read_pom(group, artifact, version)
            level += dependencies
            for m in managed:
                key = (m[0], m[1])
                constraints[key] = max(m[2], constraints.get(key, m[2]), key=version_key)
                if key in versions:
                    level.append(m)
    return [(g, a, v, packaging[(g, a)]) for (g, a), v in sorted(versions.items())]


def unpack(libraries):
    classes = os.path.join(TARGET, "classes")
    overlay = os.path.join(WORK, "overlay", "values")
    os.makedirs(overlay, exist_ok=True)
    merged, packages = {}, []
    for group, artifact, version, kind in libraries:
        if kind not in ("aar", "jar", "bundle"):
            continue
        archive = path_of(group, artifact, version, "aar" if kind == "aar" else "jar")
        with zipfile.ZipFile(archive) as outer:
            if kind != "aar":
                extract_classes(outer, classes)
                continue
            names = outer.namelist()
            if "classes.jar" in names:
                with zipfile.ZipFile(outer.open("classes.jar")) as inner:
                    extract_classes(inner, classes)
            manifest = ET.fromstring(outer.read("AndroidManifest.xml"))
            if "res/values/values.xml" in names:
                packages.append(manifest.get("package"))
                for value in ET.fromstring(outer.read("res/values/values.xml")):
                    if value.tag in SIMPLE_VALUES and (value.tag != "item" or value.get("type") == "id"):
                        if value.tag == "id":
                            # <id name=…/> becomes <item type="id" name=…/>.
                            value = ET.Element("item", {"type": "id", "name": value.get("name")})
                        merged[(value.tag, value.get("type"), value.get("name"))] = value
    resources = ET.Element("resources")
    resources.extend(merged.values())
    ET.ElementTree(resources).write(os.path.join(overlay, "values.xml"), encoding="utf-8")
    return os.path.dirname(overlay), sorted(set(packages))


def extract_classes(archive, destination):
    for name in archive.namelist():
        # Kotlin finds top-level functions through the META-INF/*.kotlin_module files.
        if name.endswith((".class", ".kotlin_module")) and not name.endswith("module-info.class"):
            archive.extract(name, destination)


def package_resources(overlay, packages):
    generated = os.path.join(WORK, "gen")
    apk = os.path.abspath(os.path.join(TARGET, "app-res.apk"))
    os.makedirs(generated, exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                    "-S", "src/main/res", "-S", overlay, "-A", "src/main/assets", "-I", FRAMEWORK,
                    "-F", apk, "-J", generated, "--extra-packages", ":".join(packages)], check=True)
    # The app's own R stays the hand-written one; only the libraries' R classes are compiled.
    sources = [os.path.join(d, f) for d, _, files in os.walk(generated) for f in files
               if f == "R.java" and os.path.join("com", "garnofen", "tvallstreamvpn") not in d]
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(TARGET, "classes"), *sources], check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                  f"android_resource_apk={apk}\nandroid_custom_package=com.garnofen.tvallstreamvpn\n")


if __name__ == "__main__":
    os.makedirs(WORK, exist_ok=True)
    libraries = resolve_graph()
    if download([(g, a, v, "aar" if k == "aar" else "jar") for g, a, v, k in libraries
                 if k in ("aar", "jar", "bundle")], "libraries"):
        sys.exit("some Android libraries could not be downloaded")
    package_resources(*unpack(libraries))

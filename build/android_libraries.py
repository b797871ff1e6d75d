#!/usr/bin/env python3
"""Puts the Android libraries (AARs) on Maven's class path and links the app's resources.

Maven puts no AAR on a class path, and their POMs name other AARs without a type. Run by
exec-maven-plugin with the local repository, this walks the POM graph from ROOTS (newest version
wins), downloads it with a nested Maven, unzips the classes into target/classes, runs aapt once
(target/app-res.apk and the libraries' R classes; the app keeps its own R.java) and writes
Robolectric's test_config.properties. org.jetbrains* and junit are left to pom.xml.
"""
import os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOTS = ["androidx.compose.material3:material3-android:1.3.1", "androidx.activity:activity-compose:1.9.3",
         "androidx.datastore:datastore-preferences:1.1.1", "com.wireguard.android:tunnel:1.0.20260102",
         "androidx.compose.ui:ui-test-junit4-android:1.7.6"]
REPO, WORK, CLASSES = sys.argv[1], "target/android-libraries", "target/classes"
VALUES = {"string", "plurals", "dimen", "integer", "bool", "color", "style", "id", "item"}


def version_key(version):
    # Numbers compare as numbers; a pre-release (alpha, rc) sorts before its release.
    return [(0, int(p), "") if p.isdigit() else (-1, 0, p) for p in re.split(r"[.-]", version)] + [(0, -1, "")]


def path_of(group, artifact, version, extension):
    return os.path.join(REPO, *group.split("."), artifact, version, f"{artifact}-{version}.{extension}")


def download(coordinates, kind):
    """Fetches the (group, artifact, version, type)s not yet in the repository; returns those not served."""
    missing = [c for c in coordinates if not os.path.exists(path_of(*c))]
    if missing:
        entries = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                          f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                          f"</exclusion></exclusions></dependency>" for g, a, v, t in missing)
        with open(f"{WORK}/{kind}.xml", "w") as out:
            out.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                      f'<groupId>local</groupId><artifactId>{kind}</artifactId><version>1</version>'
                      f'<dependencies>{entries}</dependencies></project>')
        subprocess.run(["mvn", "-B", "-q", "-f", f"{WORK}/{kind}.xml", f"-Dmaven.repo.local={REPO}",
                        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"], stdout=subprocess.DEVNULL)
    return [c for c in missing if not os.path.exists(path_of(*c))]


def read_pom(group, artifact, version):
    """The archive's extension (None for none), the dependencies and the dependencyManagement entries."""
    root = ET.parse(path_of(group, artifact, version, "pom")).getroot()
    for element in root.iter():
        element.tag = element.tag.split("}")[-1]
    properties = {p.tag: p.text or "" for p in root.findall("properties/*")} | {"project.version": version}

    def entries(path):
        for dep in root.findall(path):
            text = {child.tag: (child.text or "").strip() for child in dep}
            # Exact ranges such as [1.7.6] read as plain versions.
            found = re.sub(r"\$\{([^}]+)}", lambda m: properties.get(m.group(1), "$"), text.get("version", "").strip("[]"))
            if text.get("scope", "compile") in ("compile", "runtime") and text.get("optional") != "true" \
                    and not text["groupId"].startswith(("org.jetbrains", "junit")) and re.fullmatch(r"[^$,]+", found):
                yield text["groupId"], text["artifactId"], found

    packaging = (root.findtext("packaging") or "jar").strip()
    extension = {"aar": "aar", "jar": "jar", "bundle": "jar"}.get(packaging)
    return extension, list(entries("dependencies/dependency")), entries("dependencyManagement/dependencies/dependency")


def resolve_graph():
    versions, extensions, constraints, refused = {}, {}, {}, set()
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
        for group, artifact, version, _ in download([(*key, v, "pom") for key, v in changed.items()], "poms"):
            # A raise to a version the registry does not serve: the older one stays.
            if (group, artifact) not in versions:
                sys.exit(f"not served: {group}:{artifact}:{version}")
            refused.add(((group, artifact), version))
            del changed[(group, artifact)]
        versions.update(changed)
        level = []
        for key, version in changed.items():
            extensions[key], dependencies, managed = read_pom(*key, version)
            level += dependencies
            for group, artifact, managed_version in managed:
                constraints[group, artifact] = max(managed_version, constraints.get((group, artifact), managed_version), key=version_key)
                if (group, artifact) in versions:
                    level.append((group, artifact, managed_version))
    return [(*key, v, extensions[key]) for key, v in sorted(versions.items()) if extensions[key]]


def extract_classes(archive):
    # Kotlin finds top-level functions through the META-INF/*.kotlin_module files.
    for name in archive.namelist():
        if name.endswith((".class", ".kotlin_module")) and not name.endswith("module-info.class"):
            archive.extract(name, CLASSES)


def unpack(libraries):
    """Unzips the classes; returns the AARs' simple values (ids as <item type="id">) and packages."""
    merged, packages = {}, set()
    for library in libraries:
        with zipfile.ZipFile(path_of(*library)) as archive:
            names = archive.namelist()
            if library[3] == "jar" or "classes.jar" in names:
                extract_classes(archive if library[3] == "jar" else zipfile.ZipFile(archive.open("classes.jar")))
            if "res/values/values.xml" in names:
                packages.add(ET.fromstring(archive.read("AndroidManifest.xml")).get("package"))
                for value in ET.fromstring(archive.read("res/values/values.xml")):
                    if value.tag == "id":
                        value = ET.Element("item", {"type": "id", "name": value.get("name")})
                    if value.tag in VALUES and (value.tag != "item" or value.get("type") == "id"):
                        merged[value.tag, value.get("type"), value.get("name")] = value
    resources = ET.Element("resources")
    resources.extend(merged.values())
    return resources, packages


def link_resources(resources, packages):
    os.makedirs(f"{WORK}/overlay/values", exist_ok=True)
    ET.ElementTree(resources).write(f"{WORK}/overlay/values/values.xml", encoding="utf-8")
    apk, manifest = os.path.abspath("target/app-res.apk"), os.path.abspath("src/main/AndroidManifest.xml")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", "src/main/res",
                    "-S", f"{WORK}/overlay", "-A", "src/main/assets", "-F", apk, "-J", f"{WORK}/gen",
                    "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "--extra-packages", ":".join(sorted(packages))], check=True)
    sources = [os.path.join(d, "R.java") for d, _, files in os.walk(f"{WORK}/gen")
               if "R.java" in files and not d.endswith("garnofen/tvallstreamvpn")]
    subprocess.run(["javac", "-nowarn", "-d", CLASSES, *sources], check=True)
    os.makedirs("target/test-classes/com/android/tools", exist_ok=True)
    with open("target/test-classes/com/android/tools/test_config.properties", "w") as out:
        out.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                  "android_custom_package=com.garnofen.tvallstreamvpn\n")


if __name__ == "__main__":
    os.makedirs(f"{WORK}/gen", exist_ok=True)
    libraries = resolve_graph()
    if download(libraries, "libraries"):
        sys.exit("some Android libraries could not be downloaded")
    link_resources(*unpack(libraries))

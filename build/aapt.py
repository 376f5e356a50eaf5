#!/usr/bin/env python3
"""Unpacks each AAR (its classes into target/classes for javac and Robolectric, and into target/aar-classes for Kotlin), then runs Debian's aapt over src/main/res and the AARs' res: R.java for cydania.g360, dravaria.android
and each AndroidX package, the resource apk, and the test_config.properties that Robolectric reads.
Usage: aapt.py BASEDIR TARGETDIR FRAMEWORK_RES_APK"""
import os, re, shutil, subprocess, sys, zipfile

base, target, framework = sys.argv[1:4]
aars = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
files = os.path.join(target, "aar-files")
for name in sorted(os.listdir(files)) if os.path.isdir(files) else []:
	out = os.path.join(aars, name[:-4])
	if os.path.isdir(out):
		continue
	with zipfile.ZipFile(os.path.join(files, name)) as aar:
		aar.extractall(out)
	for jar in ["classes.jar"] + ["libs/" + j for j in os.listdir(os.path.join(out, "libs"))] if os.path.isdir(os.path.join(out, "libs")) else ["classes.jar"]:
		if os.path.isfile(os.path.join(out, jar)):
			with zipfile.ZipFile(os.path.join(out, jar)) as classes_jar:
				for dest in classes, os.path.join(target, "aar-classes"):
					classes_jar.extractall(dest, [n for n in classes_jar.namelist() if not n.startswith("META-INF/")])
# src/main/java holds these R classes itself
own_r = {"com.google.android.gms.maps", "com.google.android.gms.tagmanager.impl", "com.microsoft.azure.android"}
def old_aapt_res(res, out):
	"""A copy of an AAR's res in the forms that Debian's aapt reads: <item type="id"> for <id>, no format on android: attrs, no android:lStar (API 31; core reads its own lStar then), each styleable attr once."""
	if not os.path.isdir(out):
		for dirpath, _, names in os.walk(res):
			for name in names:
				text = open(os.path.join(dirpath, name), "rb").read()
				if name.endswith(".xml") and os.path.basename(dirpath).startswith("values"):
					text = text.decode("utf-8")
					text = re.sub(r"<id name=", '<item type="id" name=', text)
					text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
					text = text.replace('<attr name="android:lStar"/>', "")
					def once(styleable):
						seen = set()
						def drop(attr):
							if attr.group(1) in seen:
								return ""
							seen.add(attr.group(1))
							return attr.group(0)
						return re.sub(r'<attr name="([^"]+)"(?:/>|[^/]*?>.*?</attr>)', drop, styleable.group(0), flags=re.S)
					text = re.sub(r"<declare-styleable.*?</declare-styleable>", once, text, flags=re.S).encode("utf-8")
				dest = os.path.join(out, os.path.relpath(dirpath, res))
				os.makedirs(dest, exist_ok=True)
				open(os.path.join(dest, name), "wb").write(text)
	return out

res_dirs, packages = [os.path.join(base, "src/main/res")], ["dravaria.android"]
for aar in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
	res = os.path.join(aars, aar, "res")
	manifest = os.path.join(aars, aar, "AndroidManifest.xml")
	if not os.path.isfile(manifest):
		continue
	package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
	if package in own_r or package in packages:
		continue
	packages.append(package)
	if os.path.isdir(res) and os.listdir(res):
		res_dirs.append(old_aapt_res(res, os.path.join(target, "aar-res", aar)))

r_dir = os.path.join(target, "generated-sources", "r")
apk = os.path.join(target, "resources.ap_")
# the assets with the map page's engine, installed by npm into target/engine
assets = os.path.join(target, "assets")
shutil.rmtree(assets, ignore_errors=True)
shutil.copytree(os.path.join(base, "src/main/assets"), assets)
modules = os.path.join(target, "engine", "node_modules")
lib = os.path.join(assets, "bridgeAssets", "engine", "lib")
os.makedirs(lib, exist_ok=True)
for name in ["leaflet/dist/leaflet.js", "leaflet/dist/leaflet.css", "maplibre-gl/dist/maplibre-gl.js",
		"maplibre-gl/dist/maplibre-gl.css", "@maplibre/maplibre-gl-leaflet/leaflet-maplibre-gl.js"]:
	shutil.copy(os.path.join(modules, name), lib)
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
	"-I", framework, "-J", r_dir, "-F", apk, "--extra-packages", ":".join(packages)]
for d in res_dirs:
	cmd += ["-S", d]
cmd += ["-A", assets]
subprocess.run(cmd, check=True)
for dirpath, _, names in os.walk(r_dir):
	for name in names:
		r_java = os.path.join(dirpath, name)
		text = open(r_java, encoding="utf-8").read()
		text = re.sub(r"( +)public static final int (\w+)_lStar = (\d+);", r"\g<0>\n\1public static final int \2_android_lStar = \3;", text)
		open(r_java, "w", encoding="utf-8").write(text)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
	out.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=cydania.g360\n"
		% (apk, manifest, assets))

/*
 * AarPrep: the Android part of a Gradle-free Maven build.
 *
 * Run as a single-file Java program (Java 11+):  java build/AarPrep.java --key value ...
 * Maven runs it (exec-maven-plugin) in generate-sources, after maven-dependency-plugin has written
 * the paths of the resolved AARs (build-classpath with includeTypes=aar) to two files.
 *
 * What it does:
 *  1. classes: unpacks classes.jar and libs/*.jar of every main AAR into target/classes and of every
 *     test-only AAR (e.g. androidx.test:monitor, work-testing) into target/test-classes, because Maven
 *     puts no AAR on a class path.
 *  2. resources: copies each AAR's res/ (and the app's) into target/aar/work/res/<n>/, rewritten so that
 *     Debian's aapt (v1, Android 10) can link them against Debian's framework-res.apk (API 29):
 *       - resource directories qualified for an API level above the framework's (-v30, -v31, ...) are dropped;
 *       - <macro> (aapt2-only) is expanded in place and removed;
 *       - <id name=".."/> becomes <item type="id" name=".."/>;
 *       - <dimen>30%</dimen> becomes <item type="dimen" format="fraction">;
 *       - every @+id/x of any XML file is declared up front (aapt v1 rejects @id/x used above its @+id/x);
 *       - repeated <attr> inside one <declare-styleable> is dropped (aapt2 tolerates it, aapt does not);
 *       - an attr defined again by a later library (androidx vs. support 28: fontProviderFetchStrategy,
 *         navigationMode, ...) becomes a plain reference: aapt v1 rejects even identical enum redefinitions;
 *       - a framework attr re-declared with a format inside a styleable (constraintlayout's
 *         android:alpha) becomes a plain reference;
 *       - android:X that the framework does not have (e.g. android:lStar, API 31): inside a
 *         declare-styleable it is replaced by a local attr "android_X" so that the R field name
 *         (Styleable_android_X) still exists; in a style <item> or as an XML attribute it is dropped;
 *         a style <item> whose value names a framework resource that does not exist is dropped.
 *  3. aapt: one `aapt package` for the app's res plus all AAR res (app first, then AARs in Maven's
 *     class-path order: the first one that defines a resource wins), writing the app's R.java and
 *     the resource APK (resources.ap_) that Robolectric loads in its default (binary) resource mode.
 *     aapt gets the app manifest less the attributes (or values) its framework lacks; they are found
 *     up front and from aapt's errors.
 *  4. library R classes: for every AAR with an R.txt an R.java in its package holding only the symbols
 *     its R.txt names, with the values of the final table (final, as in an app module's R.jar), instead
 *     of aapt's --extra-packages, which would copy every symbol into every package (mode: --r-mode
 *     extra-packages selects aapt's way).
 *     Also writes the app's BuildConfig.java (DEBUG, APPLICATION_ID, BUILD_TYPE, VERSION_CODE, VERSION_NAME
 *     from the manifest) unless src/main/java has one.
 *  5. Robolectric: writes com/android/tools/test_config.properties (android_merged_manifest,
 *     android_resource_apk, android_custom_package) into the test class output.
 *
 * Nothing is redone when the inputs (AAR files, app res, manifest, this file, options) are unchanged.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
    static Map<String, String> opt = new LinkedHashMap<>();
    static int duplicates;
    static boolean verbose;

    static String opt(String k, String def) {
        String v = opt.get(k);
        if (v == null && def == null) throw new IllegalArgumentException("missing option --" + k);
        return v == null ? def : v;
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("bad arg " + args[i]);
            String k = args[i].substring(2);
            if (i + 1 < args.length && !args[i + 1].startsWith("--")) opt.put(k, args[++i]);
            else opt.put(k, "true");
        }
        verbose = Boolean.parseBoolean(opt("verbose", "false"));
        long t0 = System.currentTimeMillis();
        Path work = Paths.get(opt("work", null));
        Path classes = Paths.get(opt("classes", null));
        Path testClasses = Paths.get(opt("test-classes", null));
        Path manifest = Paths.get(opt("manifest", null));
        Path appRes = Paths.get(opt("res", null));
        Path appAssets = Paths.get(opt("assets", "src/main/assets"));
        Path rOut = Paths.get(opt("r-out", null));
        Path apk = Paths.get(opt("apk", null));
        String aapt = opt("aapt", "aapt");
        Path framework = Paths.get(opt("framework", "/usr/share/android-framework-res/framework-res.apk"));
        String rMode = opt("r-mode", "r-txt");
        // artifacts (regex on the AAR path) whose resources are not linked (their classes are still unpacked)
        Pattern noRes = Pattern.compile(opt("no-res", "^$"));

        List<Path> mainAars = readPathList(Paths.get(opt("main-aars", null)));
        List<Path> allTestAars = readPathList(Paths.get(opt("test-aars", null)));
        List<Path> testAars = new ArrayList<>(allTestAars);
        testAars.removeAll(mainAars);

        if (!Files.isRegularFile(framework))
            fail("framework resources not found: " + framework + " (apt-get install android-framework-res)");

        // ---- up-to-date check
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path p : mainAars) digestFile(md, p);
        md.update((byte) 1);
        for (Path p : testAars) digestFile(md, p);
        digestTree(md, appRes);
        digestTree(md, appAssets);
        digestFile(md, manifest);
        digestFile(md, framework);
        digestFile(md, Paths.get(opt("self", "build/AarPrep.java")));
        md.update(opt.toString().getBytes(StandardCharsets.UTF_8));
        String stamp = HexFormat.of().formatHex(md.digest());
        Path stampFile = work.resolve("aarprep.stamp");
        Path props = testClasses.resolve("com/android/tools/test_config.properties");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(apk)
                && Files.exists(props) && Files.exists(classes.resolve(".aarprep-classes"))) {
            log("AarPrep: up to date");
            return;
        }
        deleteTree(work);
        deleteTree(rOut);
        Files.createDirectories(work);

        // ---- 1. classes (files unpacked by the previous run are deleted first: an AAR may have gone);
        //         skipped while the AARs are the same, so a resource change leaves the class path alone
        Path unpackedList = work.toAbsolutePath().getParent().resolve("unpacked-files.txt");
        MessageDigest cmd5 = MessageDigest.getInstance("SHA-256");
        for (Path p : mainAars) digestFile(cmd5, p);
        cmd5.update((byte) 1);
        for (Path p : testAars) digestFile(cmd5, p);
        String classStamp = HexFormat.of().formatHex(cmd5.digest());
        Path classMarker = classes.resolve(".aarprep-classes");
        if (Files.exists(unpackedList) && Files.exists(classMarker) && Files.readString(classMarker).equals(classStamp)) {
            log("AarPrep: AAR classes up to date");
        } else {
            if (Files.exists(unpackedList))  // only below this build's own class dirs (a copied target/ lists another's)
                for (String f : Files.readAllLines(unpackedList))
                    if (Paths.get(f).startsWith(classes.toAbsolutePath()) || Paths.get(f).startsWith(testClasses.toAbsolutePath()))
                        Files.deleteIfExists(Paths.get(f));
            List<Path> unpacked = new ArrayList<>();
            int nMain = unpackClasses(mainAars, classes, unpacked);
            int nTest = unpackClasses(testAars, testClasses, unpacked);
            Files.write(unpackedList, unpacked.stream().map(Path::toString).collect(Collectors.toList()));
            Files.writeString(classMarker, classStamp);
            log("AarPrep: unpacked classes of " + mainAars.size() + " main AARs (" + nMain + " files) and "
                    + testAars.size() + " test AARs (" + nTest + " files); " + duplicates
                    + " entries found again in a later AAR were skipped (--verbose lists them)");
        }

        // ---- 2. resources
        FrameworkRes fw = FrameworkRes.load(aapt, framework, work);
        List<Lib> libs = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Path aar : mainAars) {
            Lib lib = new Lib();
            lib.aar = aar;
            String base = aar.getFileName().toString().replaceAll("\\.aar$", "");
            String n = base;
            for (int i = 2; !names.add(n); i++) n = base + "_" + i;
            lib.name = n;
            lib.dir = work.resolve("libs").resolve(n);
            lib.load(noRes.matcher(aar.toString()).find());
            libs.add(lib);
        }
        Sanitizer san = new Sanitizer(fw);
        for (Lib lib : libs) san.collectMacros(lib.raw);
        Map<String, byte[]> appRaw = readTree(appRes, "");
        san.collectMacros(appRaw);
        List<Path> resDirs = new ArrayList<>();
        if (Boolean.parseBoolean(opt("sanitize-app-res", "true"))) {
            // the app's res too was written for aapt2 (forward @id references, values-v31, ...)
            Path out = work.resolve("res").resolve("0-app");
            san.write("app", appRaw, out);
            if (Files.isDirectory(out)) resDirs.add(out);
            log("AarPrep: app res: " + san.report());
            san.resetCounters();
        } else if (Files.isDirectory(appRes)) resDirs.add(appRes);
        for (Lib lib : libs) {
            if (lib.raw.isEmpty()) continue;
            Path out = work.resolve("res").resolve(lib.name);
            san.write(lib.name, lib.raw, out);
            if (Files.isDirectory(out)) resDirs.add(out);
        }
        // local stand-ins for framework attributes that this framework-res.apk lacks
        Path compat = work.resolve("res").resolve("zz-framework-compat");
        Files.createDirectories(compat.resolve("values"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String a : new TreeSet<>(san.localAttrs)) sb.append("  <attr name=\"android_").append(a).append("\" format=\"")
                .append(fw.guessFormat(a)).append("\"/>\n");
        for (String id : san.createdIds) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        sb.append("</resources>\n");
        Files.writeString(compat.resolve("values/framework_compat_attrs.xml"), sb.toString());
        resDirs.add(compat);
        log("AarPrep: AAR res: " + san.report());

        // assets: app's first, then the AARs'
        Path assets = work.resolve("assets");
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assets, false);
        for (Lib lib : libs) if (Files.isDirectory(lib.dir.resolve("assets"))) copyTree(lib.dir.resolve("assets"), assets, false);

        // ---- 3. aapt
        // Robolectric (binary mode) takes the app's components and theme from the manifest compiled into the
        // resource APK, so aapt gets the real manifest, less the attributes this framework does not know
        // (e.g. android:dataExtractionRules, foregroundServiceType="microphone"); Robolectric's text copy keeps them.
        String manifestXml = Files.readString(manifest);
        String appPkg = opt.containsKey("package") ? opt.get("package") : manifestPackage(manifestXml);
        if (appPkg == null) fail(manifest + " names no package: give --package (the Gradle namespace)");
        // applicationId (the package the app runs as) may differ from the namespace of its R class, as in Gradle:
        // relative component names are expanded against the namespace, then package= becomes the applicationId
        String appId = opt("application-id", appPkg);
        String processed = manifestXml.replace("${applicationId}", appId)
                .replaceAll("android:name=\"\\.", "android:name=\"" + Matcher.quoteReplacement(appPkg) + ".");
        if (manifestPackage(processed) == null)
            processed = processed.replaceFirst("<manifest\\b", "<manifest package=\"" + appId + "\"");
        else processed = processed.replaceFirst("(<manifest\\b[^>]*?\\bpackage=\")[^\"]*", "$1" + Matcher.quoteReplacement(appId));
        Path robolectricManifest = work.resolve("AndroidManifest.xml");
        Files.writeString(robolectricManifest, processed);
        Path aaptManifest = work.resolve("aapt-manifest/AndroidManifest.xml");
        Files.createDirectories(aaptManifest.getParent());
        String aaptManifestXml = san.fixXml(processed);
        Set<String> libPkgs = new LinkedHashSet<>();
        for (Lib lib : libs) if (lib.pkg != null && lib.hasSymbols && !lib.pkg.equals(appPkg)) libPkgs.add(lib.pkg);
        Files.createDirectories(rOut);
        Files.createDirectories(apk.toAbsolutePath().getParent());
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-J", rOut.toString(), "-M", aaptManifest.toString(), "-I", framework.toString(),
                "-F", apk.toString(), "--output-text-symbols", work.toString()));
        if (!appId.equals(appPkg)) { cmd.add("--custom-package"); cmd.add(appPkg); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        if (rMode.equals("extra-packages") && !libPkgs.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", libPkgs));
        }
        // (no --no-crunch: with it aapt v1 leaves .9.png files uncompiled, without their npTc chunk)
        Files.write(work.resolve("aapt-command.txt"), List.of(String.join(" ", cmd)));
        long ta = System.currentTimeMillis();
        Pattern manifestErr = Pattern.compile(Pattern.quote(aaptManifest.toString())
                + ":\\d+: error: .*?(?:attribute '([A-Za-z0-9_]+)' in package 'android'|String types not allowed \\(at '([A-Za-z0-9_]+)' with value)");
        Set<String> droppedManifestAttrs = new TreeSet<>();
        for (int attempt = 0; ; attempt++) {
            Files.writeString(aaptManifest, aaptManifestXml);
            Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = pr.waitFor();
            Files.writeString(work.resolve("aapt.log"), out);
            if (rc == 0) break;
            // an attribute value this framework cannot take (a newer enum/flag value): drop it and retry
            Set<String> bad = new TreeSet<>();
            for (Matcher m = manifestErr.matcher(out); m.find(); ) bad.add(m.group(1) != null ? m.group(1) : m.group(2));
            bad.removeAll(droppedManifestAttrs);
            if (bad.isEmpty() || attempt > 10) {
                String errs = out.lines().filter(l -> l.contains("error") || l.contains("ERROR")).limit(40)
                        .collect(Collectors.joining("\n"));
                fail("aapt failed (rc " + rc + "), see " + work.resolve("aapt.log") + ":\n" + errs);
            }
            for (String a : bad) aaptManifestXml = aaptManifestXml.replaceAll("\\s+android:" + a + "\\s*=\\s*\"[^\"]*\"", "");
            droppedManifestAttrs.addAll(bad);
        }
        for (Matcher m = Sanitizer.XML_ATTR.matcher(processed); m.find(); )
            if (!aaptManifestXml.contains("android:" + m.group(1) + "=")) droppedManifestAttrs.add(m.group(1));
        if (!droppedManifestAttrs.isEmpty())
            log("AarPrep: manifest attributes left out for aapt (this framework lacks them or their values): " + droppedManifestAttrs);
        log("AarPrep: aapt linked " + resDirs.size() + " res dirs in " + (System.currentTimeMillis() - ta) + " ms");

        // ---- 4a. the app's R again in each extra package its sources name (same symbols, same values)
        Path appR = rOut.resolve(appPkg.replace('.', '/')).resolve("R.java");
        for (String extra : opt("extra-r", "").split("[,:\\s]+")) {
            if (extra.isEmpty()) continue;
            Path f = rOut.resolve(extra.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, Files.readString(appR).replaceFirst("package " + Pattern.quote(appPkg) + ";", "package " + extra + ";"));
        }

        // ---- 4. library R classes
        if (rMode.equals("r-txt")) {
            Map<String, String> finalSyms = readFinalRTxt(work.resolve("R.txt"));
            int missing = 0, files = 0;
            Map<String, TreeMap<String, TreeMap<String, String>>> byPkg = new TreeMap<>();
            for (Lib lib : libs) {
                if (lib.pkg == null || !lib.hasSymbols || lib.pkg.equals(appPkg)) continue;
                TreeMap<String, TreeMap<String, String>> types = byPkg.computeIfAbsent(lib.pkg, k -> new TreeMap<>());
                for (String line : Files.readAllLines(lib.dir.resolve("R.txt"))) {
                    String[] f = line.trim().split("\\s+", 4);
                    if (f.length < 4) continue;
                    String jtype = f[0], type = f[1], name = f[2];
                    String key = type + " " + name;
                    String v = finalSyms.get(key);
                    if (v == null) {
                        missing++;
                        if (verbose) log("  missing " + lib.pkg + " " + key);
                        v = jtype.equals("int[]") ? "{ }" : "0";
                    }
                    types.computeIfAbsent(type, k -> new TreeMap<>()).put(name,
                            "public static final " + jtype + " " + name + " = " + (jtype.equals("int[]") ? "new int[] " : "") + v + ";");
                }
            }
            for (var e : byPkg.entrySet()) {
                StringBuilder j = new StringBuilder("/* generated by AarPrep from the library's R.txt and the app's final resource table */\n");
                j.append("package ").append(e.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
                for (var t : e.getValue().entrySet()) {
                    j.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
                    for (String decl : t.getValue().values()) j.append("    ").append(decl).append('\n');
                    j.append("  }\n");
                }
                j.append("}\n");
                Path f = rOut.resolve(e.getKey().replace('.', '/')).resolve("R.java");
                Files.createDirectories(f.getParent());
                Files.writeString(f, j.toString());
                files++;
            }
            log("AarPrep: wrote R.java for " + files + " library packages (" + missing
                    + " symbols the linked resources lack were set to 0)");
        }

        // ---- 4b. BuildConfig, which the Android Gradle plugin would generate (unless the app has its own)
        Path srcBuildConfig = Paths.get(opt("java-src", "src/main/java")).resolve(appPkg.replace('.', '/')).resolve("BuildConfig.java");
        if (!Files.exists(srcBuildConfig) && !opt("build-config", "true").equals("false")) {
            Matcher vc = Pattern.compile("android:versionCode\\s*=\\s*\"(\\d+)\"").matcher(processed);
            Matcher vn = Pattern.compile("android:versionName\\s*=\\s*\"([^\"]*)\"").matcher(processed);
            String debug = opt("debug", "true");
            Path bc = rOut.resolve(appPkg.replace('.', '/')).resolve("BuildConfig.java");
            Files.createDirectories(bc.getParent());
            Files.writeString(bc, "/* generated by AarPrep in place of the Android Gradle plugin's BuildConfig */\n"
                    + "package " + appPkg + ";\n\npublic final class BuildConfig {\n"
                    + "  public static final boolean DEBUG = " + debug + ";\n"
                    + "  public static final String APPLICATION_ID = \"" + appPkg + "\";\n"
                    + "  public static final String BUILD_TYPE = \"" + (debug.equals("true") ? "debug" : "release") + "\";\n"
                    + "  public static final int VERSION_CODE = " + (vc.find() ? vc.group(1) : "1") + ";\n"
                    + "  public static final String VERSION_NAME = \"" + (vn.find() ? vn.group(1) : "1.0") + "\";\n}\n");
        }

        // ---- 5. Robolectric's build-system API
        Files.createDirectories(props.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", robolectricManifest.toAbsolutePath().normalize().toString());
        p.setProperty("android_resource_apk", apk.toAbsolutePath().normalize().toString());
        p.setProperty("android_custom_package", appPkg);
        try (Writer w = Files.newBufferedWriter(props)) { p.store(w, "written by AarPrep for Robolectric (binary resources mode)"); }

        Files.writeString(stampFile, stamp);
        log("AarPrep: done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    // ------------------------------------------------------------------------------------------ classes
    static int unpackClasses(List<Path> aars, Path dest, List<Path> unpacked) throws IOException {
        int n = 0;
        Files.createDirectories(dest);
        Map<String, Path> owner = new HashMap<>();
        for (Path aar : aars) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String en = e.getName();
                    if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                        try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                            n += unpackJar(in, dest, aar, owner, unpacked);
                        }
                    }
                }
            }
        }
        return n;
    }

    static int unpackJar(ZipInputStream in, Path dest, Path aar, Map<String, Path> owner, List<Path> unpacked) throws IOException {
        int n = 0;
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")
                    || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || name.startsWith("META-INF/versions/")) continue;
            Path out = dest.resolve(name).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            byte[] data = in.readAllBytes();
            if (name.startsWith("META-INF/services/") && Files.exists(out)) {
                Set<String> lines = new LinkedHashSet<>(Files.readAllLines(out));
                lines.addAll(new String(data, StandardCharsets.UTF_8).lines().collect(Collectors.toList()));
                Files.write(out, lines);
                continue;
            }
            Path prev = owner.putIfAbsent(name, aar);
            if (prev != null && !prev.equals(aar)) {
                // first one in class-path order wins, as on a class path (e.g. support 28's copies of
                // androidx.versionedparcelable.* must not replace androidx's own)
                duplicates++;
                if (verbose) log("  duplicate " + name + ": kept " + prev.getFileName() + ", skipped " + aar.getFileName());
                continue;
            }
            Files.write(out, data);
            unpacked.add(out.toAbsolutePath());
            n++;
        }
        return n;
    }

    // ------------------------------------------------------------------------------------------ libraries
    static class Lib {
        Path aar, dir;
        String name, pkg;
        boolean hasSymbols;
        /** res-relative path (e.g. values/values.xml) -> bytes */
        Map<String, byte[]> raw = new TreeMap<>();

        void load(boolean skipRes) throws IOException {
            Files.createDirectories(dir);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String en = e.getName();
                    if (e.isDirectory()) continue;
                    if (en.equals("AndroidManifest.xml") || en.equals("R.txt") || en.startsWith("assets/")) {
                        Path out = dir.resolve(en);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (en.startsWith("res/") && !skipRes) {
                        try (InputStream in = z.getInputStream(e)) { raw.put(en.substring(4), in.readAllBytes()); }
                    }
                }
            }
            Path m = dir.resolve("AndroidManifest.xml");
            if (Files.exists(m)) pkg = manifestPackage(Files.readString(m));
            Path r = dir.resolve("R.txt");
            hasSymbols = Files.exists(r) && Files.size(r) > 0;
        }
    }

    static Map<String, byte[]> readTree(Path root, String dirPrefix) throws IOException {
        Map<String, byte[]> m = new TreeMap<>();
        if (!Files.isDirectory(root)) return m;
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String rel = root.relativize(p).toString().replace('\\', '/');
                if (rel.startsWith(dirPrefix)) m.put(rel, Files.readAllBytes(p));
            }
        }
        return m;
    }

    static String manifestPackage(String xml) {
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    // ------------------------------------------------------------------------------------------ framework
    static class FrameworkRes {
        int apiLevel;
        /** "attr/lStar" style keys of the public framework resources */
        Set<String> pub = new HashSet<>();

        static FrameworkRes load(String aapt, Path apk, Path work) throws Exception {
            FrameworkRes f = new FrameworkRes();
            String badging = run(List.of(aapt, "dump", "badging", apk.toString()));
            Matcher m = Pattern.compile("sdkVersion:'(\\d+)'").matcher(badging);
            if (!m.find()) fail("cannot read the API level of " + apk);
            f.apiLevel = Integer.parseInt(m.group(1));
            String dump = run(List.of(aapt, "dump", "resources", apk.toString()));
            Matcher s = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+/[^:]+): flags=0x([0-9a-f]+)").matcher(dump);
            while (s.find()) if ((Long.parseLong(s.group(2), 16) & 0x40000000L) != 0) f.pub.add(s.group(1));
            if (f.pub.size() < 1000) fail("too few public framework resources read from " + apk);
            return f;
        }

        boolean has(String type, String name) { return pub.contains(type + "/" + name); }

        String guessFormat(String attr) {
            switch (attr) {
                case "lStar": return "float";
                default: return "reference|string|color|dimension|boolean|integer|float|fraction";
            }
        }
    }

    // ------------------------------------------------------------------------------------------ sanitizer
    static class Sanitizer {
        final FrameworkRes fw;
        final Map<String, String> macros = new HashMap<>();
        final Set<String> localAttrs = new TreeSet<>();
        final Set<String> createdIds = new TreeSet<>();
        /** attrs defined so far, by the libraries in priority order */
        final Set<String> definedAttrs = new HashSet<>();
        int crossLibAttrs, fractionDimens, redefinedFw, droppedDirs, droppedFiles, droppedItems, droppedXmlAttrs, renamedAttrs, dupAttrs, ids, expandedMacros, droppedMacros;
        final Set<String> droppedDirNames = new TreeSet<>();

        Sanitizer(FrameworkRes fw) { this.fw = fw; }

        static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
        static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

        void collectMacros(Map<String, byte[]> files) {
            for (var e : files.entrySet()) {
                if (!e.getKey().startsWith("values")) continue;
                String s = new String(e.getValue(), StandardCharsets.UTF_8);
                if (!s.contains("<macro")) continue;
                Matcher m = MACRO.matcher(s);
                while (m.find()) macros.putIfAbsent(m.group(1), m.group(2).trim());
            }
        }

        String expandMacros(String s) {
            for (int depth = 0; depth < 10 && s.contains("@macro/"); depth++) {
                Matcher m = MACRO_REF.matcher(s);
                StringBuilder b = new StringBuilder();
                while (m.find()) {
                    String v = macros.get(m.group(1));
                    if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
                    expandedMacros++;
                    m.appendReplacement(b, Matcher.quoteReplacement(v));
                }
                m.appendTail(b);
                s = b.toString();
            }
            return s;
        }

        /** API level of a resource directory name such as values-night-v31 (0 when it has none) */
        static int apiOf(String dir) {
            Matcher m = Pattern.compile("-v(\\d+)(?:-|$)").matcher(dir);
            int v = 0;
            while (m.find()) v = Integer.parseInt(m.group(1));
            return v;
        }

        void write(String lib, Map<String, byte[]> files, Path out) throws IOException {
            for (var e : files.entrySet()) {
                String rel = e.getKey();
                int slash = rel.indexOf('/');
                if (slash < 0) continue;
                String dir = rel.substring(0, slash);
                if (apiOf(dir) > fw.apiLevel) {
                    droppedFiles++;
                    if (droppedDirNames.add(dir)) droppedDirs++;
                    continue;
                }
                byte[] data = e.getValue();
                if (rel.endsWith(".xml") && !dir.startsWith("raw")) {
                    String s = new String(data, StandardCharsets.UTF_8);
                    s = dir.startsWith("values") ? fixValues(s) : fixXml(s);
                    if (s == null) { droppedFiles++; continue; }
                    data = s.getBytes(StandardCharsets.UTF_8);
                }
                Path p = out.resolve(rel);
                Files.createDirectories(p.getParent());
                Files.write(p, data);
            }
        }

        static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
        static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
        static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
        static final Pattern ATTR_IN_STYLEABLE = Pattern.compile("<attr\\b([^>]*?)(?:/>|>.*?</attr>)\\s*", Pattern.DOTALL);
        static final Pattern TOP_LEVEL_ATTR = Pattern.compile("(<declare-styleable\\b.*?</declare-styleable>)|<attr\\b([^>]*?)(?:/>|>.*?</attr>)\\s*", Pattern.DOTALL);
        static final Pattern NAME_ATTR = Pattern.compile("\\bname\\s*=\\s*\"([^\"]+)\"");
        static final Pattern ITEM = Pattern.compile("<item\\s+name=\"([^\"]+)\"[^>]*?(?:/>|>(.*?)</item>)\\s*", Pattern.DOTALL);
        static final Pattern FW_REF = Pattern.compile("[@?]\\*?android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)");

        String fixValues(String s) {
            if (s.contains("<macro")) {
                Matcher m = MACRO.matcher(s);
                while (m.find()) droppedMacros++;
                s = MACRO.matcher(s).replaceAll("");
            }
            if (s.contains("@macro/")) s = expandMacros(s);
            if (s.contains("<id ")) {
                Matcher m = ID.matcher(s);
                StringBuilder b = new StringBuilder();
                while (m.find()) { ids++; m.appendReplacement(b, Matcher.quoteReplacement("<item type=\"id\" name=\"" + m.group(1) + "\"/>")); }
                m.appendTail(b);
                s = b.toString();
            }
            if (s.contains("%</dimen>")) {
                // aapt2 accepts a fraction in <dimen>, aapt (v1) only as an item with format="fraction"
                Matcher m = FRACTION_DIMEN.matcher(s);
                StringBuilder b = new StringBuilder();
                while (m.find()) {
                    fractionDimens++;
                    m.appendReplacement(b, Matcher.quoteReplacement("<item name=\"" + m.group(1) + "\" type=\"dimen\" format=\"fraction\">" + m.group(2) + "</item>"));
                }
                m.appendTail(b);
                s = b.toString();
            }
            if (s.contains("<declare-styleable")) {
                Matcher m = STYLEABLE.matcher(s);
                StringBuilder b = new StringBuilder();
                while (m.find()) {
                    Matcher a = ATTR_IN_STYLEABLE.matcher(m.group(2));
                    StringBuilder body = new StringBuilder();
                    Set<String> seen = new HashSet<>();
                    while (a.find()) {
                        Matcher nm = NAME_ATTR.matcher(a.group(1));
                        String name = nm.find() ? nm.group(1) : "";
                        String rep = a.group();
                        boolean definition = a.group(1).contains("format") || !a.group().trim().endsWith("/>");
                        if (!seen.add(name)) { dupAttrs++; rep = ""; }
                        else if (!name.startsWith("android:") && definition && !definedAttrs.add(name)) {
                            // defined by an earlier library (aapt v1 rejects a second definition of an
                            // enum/flag attr even when identical, e.g. androidx vs. support library 28)
                            crossLibAttrs++;
                            rep = "<attr name=\"" + name + "\"/>\n";
                        }
                        else if (name.startsWith("android:") && !fw.has("attr", name.substring(8))) {
                            String x = name.substring(8);
                            localAttrs.add(x);
                            renamedAttrs++;
                            rep = "<attr name=\"android_" + x + "\"/>\n";
                        } else if (name.startsWith("android:") && a.group(1).contains("format")) {
                            // a framework attribute may only be referenced, not redefined, in aapt
                            redefinedFw++;
                            rep = "<attr name=\"" + name + "\"/>\n";
                        }
                        a.appendReplacement(body, Matcher.quoteReplacement(rep));
                    }
                    a.appendTail(body);
                    m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
                }
                m.appendTail(b);
                s = b.toString();
            }
            if (s.contains("<attr")) {
                Matcher m = TOP_LEVEL_ATTR.matcher(s);
                StringBuilder b = new StringBuilder();
                while (m.find()) {
                    String rep = m.group();
                    if (m.group(2) != null) {
                        Matcher nm = NAME_ATTR.matcher(m.group(2));
                        String name = nm.find() ? nm.group(1) : "";
                        if (!name.startsWith("android:") && !definedAttrs.add(name)) { crossLibAttrs++; rep = ""; }
                    }
                    m.appendReplacement(b, Matcher.quoteReplacement(rep));
                }
                m.appendTail(b);
                s = b.toString();
            }
            if (s.contains("android:")) {
                Matcher m = ITEM.matcher(s);
                StringBuilder b = new StringBuilder();
                while (m.find()) {
                    String name = m.group(1), val = m.group(2) == null ? "" : m.group(2);
                    boolean drop = name.startsWith("android:") && !fw.has("attr", name.substring(8));
                    if (!drop) drop = !fwRefsKnown(val);
                    if (drop) { droppedItems++; m.appendReplacement(b, ""); }
                    else m.appendReplacement(b, Matcher.quoteReplacement(m.group()));
                }
                m.appendTail(b);
                s = b.toString();
            }
            return s;
        }

        boolean fwRefsKnown(String val) {
            Matcher r = FW_REF.matcher(val);
            while (r.find()) {
                if (r.group().contains("*")) continue; // private reference, aapt's own business
                String type = r.group(1) == null ? "attr" : r.group(1);
                if (!fw.has(type, r.group(2))) return false;
            }
            return true;
        }

        static final Pattern XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*\"([^\"]*)\"");

        static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

        String fixXml(String s) {
            if (s.contains("@macro/")) s = expandMacros(s);
            // aapt (v1) does not see an @id/x that a later element of the same file creates with @+id/x:
            // every created id is declared up front in the compat values file
            for (Matcher m = NEW_ID.matcher(s); m.find(); ) createdIds.add(m.group(1));
            Matcher m = XML_ATTR.matcher(s);
            StringBuilder b = new StringBuilder();
            while (m.find()) {
                boolean drop = !fw.has("attr", m.group(1)) || !fwRefsKnown(m.group(2));
                if (drop) { droppedXmlAttrs++; m.appendReplacement(b, ""); }
                else m.appendReplacement(b, Matcher.quoteReplacement(m.group()));
            }
            m.appendTail(b);
            return b.toString();
        }

        void resetCounters() {
            crossLibAttrs = fractionDimens = redefinedFw = droppedDirs = droppedFiles = droppedItems = droppedXmlAttrs
                    = renamedAttrs = dupAttrs = ids = expandedMacros = droppedMacros = 0;
            droppedDirNames.clear();
        }

        String report() {
            return "sanitized for aapt/API " + fw.apiLevel + ": dropped " + droppedFiles + " files in "
                    + droppedDirs + " dir kinds " + droppedDirNames + ", expanded " + expandedMacros + " macro uses ("
                    + droppedMacros + " <macro>s), " + ids + " <id>s rewritten, " + fractionDimens + " fraction <dimen>s made items, " + dupAttrs
                    + " repeated styleable attrs dropped, " + crossLibAttrs + " attrs defined again by a later library made references, " + redefinedFw + " framework attrs re-declared with a format made plain references, " + renamedAttrs + " styleable android: attrs made local "
                    + localAttrs + ", " + droppedItems + " style items and " + droppedXmlAttrs + " XML attributes dropped";
        }
    }

    static Map<String, String> readFinalRTxt(Path rtxt) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.trim().split("\\s+", 4);
            if (f.length == 4) m.put(f[1] + " " + f[2], f[3]);
        }
        return m;
    }

    // ------------------------------------------------------------------------------------------ utils
    static List<Path> readPathList(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        List<Path> l = new ArrayList<>();
        for (String p : s.split(Pattern.quote(File.pathSeparator))) if (!p.isBlank()) l.add(Paths.get(p.trim()));
        return l;
    }

    static void digestFile(MessageDigest md, Path p) throws IOException {
        md.update(p.toString().getBytes(StandardCharsets.UTF_8));
        if (Files.exists(p)) {
            BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
            md.update((a.size() + ":" + a.lastModifiedTime().toMillis()).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void digestTree(MessageDigest md, Path root) throws IOException {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : (Iterable<Path>) s.sorted()::iterator) digestFile(md, p);
        }
    }

    static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.exists(t) && !overwrite) continue;
                Files.createDirectories(t.getParent());
                Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(x);
        }
    }

    static String run(List<String> cmd) throws Exception {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            fail("cannot run " + cmd.get(0) + " (apt-get install aapt android-framework-res): " + e.getMessage());
            return null;
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) fail("command failed: " + cmd);
        return out;
    }

    static void log(String s) { System.out.println(s); }

    static void fail(String s) {
        System.err.println("AarPrep: ERROR: " + s);
        System.exit(1);
    }
}

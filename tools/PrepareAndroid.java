// Build step run by Maven before Kotlin compiles (java tools/PrepareAndroid.java <project dir>).
// Maven puts no AAR on a class path, so this unpacks each AAR that maven-dependency-plugin copied
// to target/aars: its classes.jar and libs/*.jar into target/classes (test-only AARs into
// target/test-classes), and its res/ into target/aar-res, adapted to Debian's aapt (API 29). Then
// aapt links the app's and the AARs' resources into target/resources.ap_ and writes the R classes,
// which javac compiles into target/classes, and Robolectric's test_config.properties is written.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * aapt links against this framework package (the -I argument below), so references to android:
     * resources and attributes resolve without being copied into the app.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // The path is made absolute because the manifest and resources.ap_ paths are written into
        // the test config file, which is read from another working directory.
        Path project = Paths.get(args[0]).toAbsolutePath();
        Path target = project.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        Path manifest = project.resolve("src/main/AndroidManifest.xml"), appRes = project.resolve("src/main/res");
        Path apk = target.resolve("resources.ap_");

        List<Path> mainAars = list(target.resolve("aars/main"));
        // A test AAR with the same file name as a main AAR is skipped. For example, x.aar in both
        // aars/main and aars/test is unpacked once, into target/classes, which is also on the test
        // class path.
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> testAars = list(target.resolve("aars/test")).stream()
            .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        // The whole step is skipped when resources.ap_ is newer than every file under the app's
        // res, the manifest, the copied AARs and tools. Inputs that don't exist are ignored, and
        // any newer file forces a full rerun.
        if (Files.exists(apk) && newest(project.resolve("src/main/res"), manifest, target.resolve("aars"),
                project.resolve("tools")) < Files.getLastModifiedTime(apk).toMillis()) {
            System.out.println("PrepareAndroid: up to date");
            return;
        }

        // Earlier unpacked resources and generated R sources are cleared so that an AAR dropped
        // from the build leaves no resources or R classes behind. target/classes itself is not
        // cleared.
        deleteTree(resRoot);
        deleteTree(gen);
        List<String> resDirs = new ArrayList<>();
        List<String> extraPackages = new ArrayList<>();
        for (Path aar : concat(mainAars, testAars)) {
            Path into = mainAars.contains(aar) ? classes : testClasses;
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name);
            boolean hasR = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, into); }
                    } else if (n.startsWith("res/")) {
                        // The entry name still starts with "res/", so files land in aar-res/<aar
                        // name>/res/...; that is the folder checked and adapted below.
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt means the library declares no resources of its own, so no
                        // R class is requested for its package.
                        hasR = e.getSize() != 0;
                    } else if (n.equals("AndroidManifest.xml")) {
                        String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        // The first package="..." attribute in the manifest text is taken. Without
                        // one, pkg stays null and the AAR adds resources but no R package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) {
                adapt(res.resolve("res"));
                resDirs.add(res.resolve("res").toString());
            }
            // Packages are deduplicated but kept in first-seen order, which fixes the order of the
            // --extra-packages list.
            if (hasR && pkg != null && !extraPackages.contains(pkg)) extraPackages.add(pkg);
        }

        // The lStar attribute is newer than API 29: a local attribute stands in for it.
        Path lstar = resRoot.resolve("lstar/res/values/attrs.xml");
        Files.createDirectories(lstar.getParent());
        // adapt() rewrites every android:lStar in AAR XML to android_lStar, which then resolves to
        // this locally declared float attribute.
        Files.writeString(lstar, "<resources><attr name=\"android_lStar\" format=\"float\"/></resources>\n");
        resDirs.add(resRoot.resolve("lstar/res").toString());

        Files.createDirectories(gen);
        // The app's res is the first -S folder; --auto-add-overlay lets resources that exist only
        // in the later AAR folders be added instead of rejected.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-S", appRes.toString()));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        cmd.addAll(List.of("-I", FRAMEWORK_RES, "-J", gen.toString(), "-F", apk.toString()));
        // The packages are joined with ':', e.g. "a.b:c.d". aapt then also writes an R class in
        // each listed package, so library code finds its R fields with the same ids as the app.
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log; any nonzero exit fails the build.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<String> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        Files.createDirectories(classes);
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javac.addAll(sources);
        // The JDK compiler runs in-process with default streams, so R compiles into target/classes
        // before Kotlin runs; a nonzero result means a compile error.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R failed");

        // Robolectric reads this file from the test class path, so it must sit under
        // target/test-classes at this package path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
            + "\nandroid_custom_package=syvitec.android\n");
        System.out.println("PrepareAndroid: " + (mainAars.size() + testAars.size()) + " AARs, R for " + extraPackages.size() + " packages");
    }

    /** Rewrites an AAR's res folder into what aapt (API 29) reads. */
    static void adapt(Path res) throws IOException {
        // Folders for API levels above 29 are dropped.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path dir : dirs) {
                // The API level must be followed by '-' or the folder name's end. Example:
                // "values-v31" and "values-night-v31" give 31 > 29 and are deleted, while
                // "drawable-v21" is kept.
                Matcher m = Pattern.compile("-v(\\d+)(-|$)").matcher(dir.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(dir);
            }
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // <macro> values are inlined where they are used, and their definitions dropped.
        Map<String, String> macros = new HashMap<>();
        // Definitions from all XML files are collected before any file is rewritten, so a macro
        // used in one file can be defined in another. Only macros whose body holds no '<' match.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : xmls) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path p : xmls) {
            String text = Files.readString(p), orig = text;
            text = macro.matcher(text).replaceAll("");
            // Up to five passes resolve macros that refer to other macros. An unknown name is put
            // back unchanged, so the five-pass limit ends the loop even if references remain.
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                text = sb.toString();
            }
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // A format on an android: attribute is removed in either attribute order, since it
            // only references the framework attribute.
            text = text.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // A percentage dimen becomes a fraction item, e.g. <dimen name="w">50%</dimen> becomes
            // <item type="dimen" format="fraction" name="w">50%</item>.
            text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            text = text.replace("android:lStar", "android_lStar");
            // Outside values folders, "@id/" references become "@+id/", so aapt creates the id if
            // no values file declares it.
            if (!p.getParent().getFileName().toString().startsWith("values")) text = text.replace("\"@id/", "\"@+id/");
            // Unchanged files are not rewritten, so their modification times stay as they were.
            if (!text.equals(orig)) Files.writeString(p, text);
        }
    }

    static void unjar(InputStream in, Path into) throws IOException {
        // zin is not closed, because closing it would also close the caller's entry stream, which
        // the caller's try block closes.
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests and signature files are skipped, since many jars are merged into one
            // folder and their signatures would not describe it.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            Path out = into.resolve(n);
            Files.createDirectories(out.getParent());
            // Same-named entries from later jars overwrite earlier ones, in the AAR's entry order.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty list, so a project without AARs still links its own
        // resources.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the unpacking order, and with it which copy of a duplicate file wins
            // and the order of resource folders.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static <T> List<T> concat(List<T> a, List<T> b) {
        List<T> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    static long newest(Path... paths) throws IOException {
        // Directories count as well as files, and the result is 0 when no path exists.
        long newest = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return newest;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each child path before its parent, so every folder is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}

// Build helper run by maven-antrun-plugin (JDK source launcher, jetifier-processor on the class path).
// Args: <target dir>. Expects the AARs in <target>/aars (dependency:copy-dependencies).
// 1. jetifies the AARs whose package is not androidx.* (old support-library users),
// 2. unpacks every AAR to <target>/aar/<name>, unzips its classes.jar and libs/*.jar into <target>/classes
//    (and the classes.jar of Robolectric's AARs in <target>/test-aars into <target>/test-classes),
//    and rewrites the three res constructs Debian's aapt (v1) rejects,
// 3. runs aapt over src/main/res + every AAR's res: <target>/resources.ap_, <target>/R.txt, app R.java,
// 4. writes each library package's R.java from the library's R.txt with the final ids from <target>/R.txt.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

@SuppressWarnings("deprecation")
public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * args[0] is the target directory. The src/main paths below are relative, so the working
     * directory must be the module root.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path aars = target.resolve("aars"), unpacked = target.resolve("aar"), classes = target.resolve("classes");
        // The marker makes the jetify and unpack steps run once. Deleting target/aar or the marker
        // forces them again, while aapt and R generation run on every call.
        Path done = unpacked.resolve(".done");
        List<Path> libs;
        // Sorted by path so the jetifier input and later orders are repeatable. Files.list throws
        // if target/aars does not exist.
        try (Stream<Path> s = Files.list(aars)) { libs = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }

        if (!Files.exists(done)) {
            Files.createDirectories(classes);
            Path jetified = target.resolve("jetified");
            Files.createDirectories(jetified);
            Set<FileMapping> mappings = new LinkedHashSet<>();
            List<Path> inputs = new ArrayList<>();
            for (Path aar : libs) {
                // AARs whose package starts with androidx. are used as they are. Any other AAR is
                // mapped to a copy of the same name under target/jetified, and inputs keeps the
                // sorted order, mixing originals and copies.
                if (manifestPackage(aar).startsWith("androidx.")) { inputs.add(aar); continue; }
                Path out = jetified.resolve(aar.getFileName());
                mappings.add(new FileMapping(aar.toFile(), out.toFile()));
                inputs.add(out);
            }
            // Runs before the unpack loop, because that loop reads the jetified copies this call
            // writes.
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null)
                    .transform2(mappings, true, false);
            for (Path aar : inputs) {
                // The directory is the AAR file name without .aar, so foo-1.0.aar unpacks to
                // target/aar/foo-1.0.
                Path dir = unpacked.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
                unzip(aar, dir, null);
                // META-INF entries never reach classes. Later jars replace files of the same name,
                // so input order decides which copy of a class remains.
                if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes, "META-INF/");
                if (Files.isDirectory(dir.resolve("libs")))
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        for (Path j : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(j, classes, "META-INF/");
                    }
                // Only the unpacked copy of the resources is rewritten.
                if (Files.isDirectory(dir.resolve("res"))) fixRes(dir.resolve("res"));
            }
            Path testAars = target.resolve("test-aars");
            if (Files.isDirectory(testAars))
                try (Stream<Path> s = Files.list(testAars)) {
                    // Test AARs are not filtered by extension, jetified or passed to fixRes; only
                    // their classes.jar goes to target/test-classes.
                    for (Path aar : s.collect(Collectors.toList())) {
                        Path dir = target.resolve("test-aar").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
                        unzip(aar, dir, null);
                        if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), target.resolve("test-classes"), "META-INF/");
                    }
                }
            // Created last, so a failure part-way leaves no marker and the next run repeats the
            // whole step.
            Files.createFile(done);
        }

        List<Path> dirs;
        // Only directories are kept, so the .done file is left out.
        try (Stream<Path> s = Files.list(unpacked)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        Path rSrc = target.resolve("generated-sources/r");
        // R sources are rebuilt from empty each run, so no R.java remains for a package that is no
        // longer present.
        deleteTree(rSrc);
        Files.createDirectories(rSrc);
        // -m makes aapt create package directories under -J. --auto-add-overlay lets later -S
        // directories add resources, not only override them.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK));
        // The app's res is listed first, so aapt gives its resources precedence over library
        // resources of the same name.
        if (Files.isDirectory(Paths.get("src/main/res"))) cmd.addAll(List.of("-S", "src/main/res"));
        for (Path d : dirs) if (Files.isDirectory(d.resolve("res"))) cmd.addAll(List.of("-S", d.resolve("res").toString()));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        for (Path d : dirs) if (Files.isDirectory(d.resolve("assets"))) cmd.addAll(List.of("-A", d.resolve("assets").toString()));
        // --output-text-symbols writes target/R.txt, which the next block reads.
        cmd.addAll(List.of("--output-text-symbols", target.toString(), "-J", rSrc.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before R.txt is read, and the full command appears in
        // the message.
        if (p.waitFor() != 0) throw new RuntimeException("aapt failed: " + String.join(" ", cmd));

        // Final ids: "type name" -> value, from the app's R.txt.
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            // R.txt lines are "javaType resType name value". A limit of 4 keeps an int[] styleable
            // value such as "{ 0x7f010000, 0x7f010001 }" whole in f[3]. A line "int string
            // app_name 0x7f0b0001" becomes the key "string app_name" with the value 0x7f0b0001.
            String[] f = line.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], f[3]);
        }
        String appPackage = manifestPackage(Paths.get("src/main/AndroidManifest.xml"));
        // Seeding the set with the app package keeps aapt's app R.java from being overwritten. The
        // add check also makes the first library, in sorted directory order, win for a shared
        // package.
        Set<String> written = new HashSet<>(Set.of(appPackage));
        for (Path d : dirs) {
            Path rTxt = d.resolve("R.txt");
            String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
            if (!Files.exists(rTxt) || !written.add(pkg)) continue;
            // A TreeMap orders the nested classes by resource type, so output is stable.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rTxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                // Only symbols present in the app's R.txt are emitted, and they take the app's
                // final value; the others are dropped.
                String value = ids.get(f[1] + " " + f[2]);
                if (value == null) continue;
                // Fields are public static but not final. The example line becomes "public static
                // int app_name = 0x7f0b0001;" inside class string.
                types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static ")
                        .append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            src.append("}\n");
            // Package a.b is written to generated-sources/r/a/b/R.java.
            Path out = rSrc.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src);
        }
    }

    static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    /**
     * Takes an AAR, whose AndroidManifest.xml entry is read, or a manifest file. The first package
     * attribute in the text wins, and none found raises IOException.
     */
    static String manifestPackage(Path manifestOrAar) throws IOException {
        String xml;
        if (manifestOrAar.toString().endsWith(".aar")) {
            try (ZipFile z = new ZipFile(manifestOrAar.toFile())) {
                xml = new String(z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
            }
        } else xml = Files.readString(manifestOrAar);
        Matcher m = PACKAGE.matcher(xml);
        if (!m.find()) throw new IOException("no package in " + manifestOrAar);
        return m.group(1);
    }

    static void unzip(Path zip, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // A null skipPrefix keeps every file entry.
                if (e.isDirectory() || (skipPrefix != null && e.getName().startsWith(skipPrefix))) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir, such as "../x", are skipped.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt v1 rejects: <id name=".."/> in values; format= on android: attrs in declare-styleable; "@id/ refs to ids
    // that no file declares with @+id in non-values XML.
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)|(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");

    static void fixRes(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String text = Files.readString(f), fixed;
            // Directory names starting with values include qualified ones such as values-v21.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // <id name="x"/> becomes <item type="id" name="x"/>, and closing </id> tags are
                // rewritten the same way.
                fixed = text.replaceAll("<id\\s+name=", "<item type=\"id\" name=").replace("</id>", "</item>");
                // Either alternative drops format: <attr format="reference" name="android:src"/>
                // and <attr name="android:src" format="reference"/> both become <attr
                // name="android:src"/>.
                fixed = ANDROID_ATTR_FORMAT.matcher(fixed).replaceAll(m -> m.group(1) != null ? "<attr " + m.group(1) : m.group(2));
            } else fixed = text.replace("\"@id/", "\"@+id/");
            // Files are written only when changed, so untouched ones keep their timestamps.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted. A missing directory returns earlier.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}

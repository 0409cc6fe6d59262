/*
 * Prepares Android resources for a plain-Java build before compilation. main unpacks the AARs and
 * copies the app and library res folders into target, rewriting library XML and collecting every
 * id along the way. It then writes an ids.xml and a public.xml, runs aapt over all folders, and
 * compares aapt's R.txt with the app's R.java, stopping on any difference. The static base and
 * target paths are set at the start of main and read by pins and writeLibraryRClasses, so those
 * must only run after main has set them. Library R classes are regenerated only when R.txt has
 * changed since the last run.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Build step run by Maven in generate-sources (java build/AndroidResources.java base=.. frameworkRes=..).
 * Unpacks the AARs that maven-dependency-plugin copied to target/aars, compiles the app's resources
 * with theirs through Debian's aapt (v1) into target/resources.ap_, pins the app's resources to the
 * ids of the hand-written R.java (failing on a mismatch), writes each library's R class and
 * Robolectric's test_config.properties.
 */
public class AndroidResources {
    /**
     * Used both to find the app's R.java under src/main/java and as the custom package in the test
     * config.
     */
    static final String APP_PACKAGE = "com.gardalio.tvshowmovies1";
    /**
     * Captures the API level of a -vNN qualifier that ends the folder name or is followed by
     * another qualifier, e.g. "values-v31" gives 31.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:-|$)");

    /**
     * Absolute project root from the base= argument; target is its target folder. Both are shared
     * by the static helpers.
     */
    static Path base;
    static Path target;

    public static void main(String[] args) throws Exception {
        // Each argument is split at its first '=', so "frameworkRes=/x/android.jar" gives the key
        // frameworkRes; a repeated key keeps its last value.
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            options.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        base = Path.of(options.get("base")).toAbsolutePath();
        target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));

        List<Library> libraries = new ArrayList<>();
        // Compile-scope AARs supply classes, resources and R classes; test-scope AARs only have
        // their jars unpacked into test-classes.
        for (String scope : new String[] {"compile", "test"}) {
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            for (Path aar : list(dir)) {
                // Example: "foo-1.0.aar" unpacks to target/aar/foo-1.0.
                Path unpacked = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
                // An AAR already unpacked by an earlier run is not unzipped again, but its jars
                // are still extracted on every run.
                if (!Files.isDirectory(unpacked)) {
                    unzip(aar, unpacked);
                }
                Path out = scope.equals("test") ? testClasses : classes;
                for (Path jar : jarsOf(unpacked)) {
                    unzip(jar, out);
                }
                if (scope.equals("compile")) {
                    libraries.add(new Library(unpacked));
                }
            }
        }

        // Library resources, rewritten where aapt v1 can't read them.
        Path libRes = target.resolve("aar-res");
        // Sorted and deduplicated, so ids.xml lists each id once in a stable order however many
        // files use it.
        Set<String> ids = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        // The app's own folders are copied without the library rewrites and without dropping -v30
        // and newer folders.
        Path appRes = copyTree(base.resolve("src/main/res"), target.resolve("app-res"), false, ids);
        resDirs.add(appRes);
        // The ids folder is listed now, but its file is written only after every copyTree call,
        // because those calls are what fill ids.
        Path idsDir = libRes.resolve("_ids");
        resDirs.add(idsDir);
        for (Library library : libraries) {
            Path res = library.dir.resolve("res");
            if (Files.isDirectory(res)) {
                resDirs.add(copyTree(res, libRes.resolve(library.dir.getFileName()), true, ids));
            }
        }
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) {
            idsXml.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        write(idsDir.resolve("values/ids.xml"), idsXml.append("</resources>\n").toString());

        // The app's resources are pinned to R.java's values.
        Map<String, String> pins = pins(appRes);
        // Written into the copied app folder, so src/main/res is never changed. A key such as
        // "style/Theme.App" splits at its first '/' into type "style" and name "Theme.App".
        StringBuilder publicXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> pin : pins.entrySet()) {
            String[] typeName = pin.getKey().split("/", 2);
            publicXml.append("    <public type=\"").append(typeName[0]).append("\" name=\"")
                    .append(typeName[1]).append("\" id=\"").append(pin.getValue()).append("\"/>\n");
        }
        write(appRes.resolve("values/public.xml"), publicXml.append("</resources>\n").toString());

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path gen = Files.createDirectories(target.resolve("aapt/gen"));
        // The -I argument supplies the framework resources to link against; --auto-add-overlay
        // lets the later res folders add resources that the earlier ones lack.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", options.get("frameworkRes")));
        // Each res folder gets its own -S, in the order app, ids, then libraries.
        for (Path dir : resDirs) {
            command.add("-S");
            command.add(dir.toString());
        }
        // -F writes the resource package that the test config points to, -m with -J writes R.java
        // under package folders, and --output-text-symbols writes the R.txt read below.
        command.addAll(List.of("-F", target.resolve("resources.ap_").toString(), "-m", "-J", gen.toString(),
                "--output-text-symbols", gen.toString()));
        // inheritIO sends aapt's output to the build log. A non-zero exit stops the build before
        // R.txt is read.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Map<String, String> symbols = new HashMap<>();
        Map<String, String> styleables = new HashMap<>();
        String rTxt = Files.readString(gen.resolve("R.txt"));
        // Lines look like "int string app_name 0x7f0e0001" (key "string/app_name") or "int[]
        // styleable Foo { 0x..., 0x... }". The split limit of 4 keeps the whole brace list as the
        // value. Shorter lines are skipped.
        for (String line : rTxt.split("\n")) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) {
                (parts[0].equals("int[]") ? styleables : symbols).put(parts[1] + "/" + parts[2], parts[3]);
            }
        }
        List<String> mismatches = new ArrayList<>();
        for (Map.Entry<String, String> pin : pins.entrySet()) {
            // R.txt names use underscores, so "style/Theme.App" is looked up as "style/Theme_App".
            String key = pin.getKey().replace('.', '_');
            // Case is ignored so that 0x7F and 0x7f match. A symbol aapt did not emit gives null,
            // which never matches and is reported as "aapt null".
            if (!pin.getValue().equalsIgnoreCase(symbols.get(key))) {
                mismatches.add(key + ": R.java " + pin.getValue() + ", aapt " + symbols.get(key));
            }
        }
        if (!mismatches.isEmpty()) {
            throw new IllegalStateException("Resource ids differ from R.java:\n" + String.join("\n", mismatches));
        }

        Path previous = target.resolve("library-r/R.txt");
        // The copy of R.txt is written only after the classes compile, so a failed compile is
        // retried on the next run.
        if (!Files.exists(previous) || !Files.readString(previous).equals(rTxt)) {
            writeLibraryRClasses(libraries, symbols, styleables, classes);
            write(previous, rTxt);
        }

        // The paths are absolute because base was made absolute.
        write(testClasses.resolve("com/android/tools/test_config.properties"),
                "android_merged_manifest=" + manifest + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** One unpacked AAR: its package and the symbols its code reads from its own R. */
    static class Library {
        final Path dir;
        final String packageName;

        /**
         * The package comes from the first package="..." in the manifest. It stays null when there
         * is none, and then no R class is written for the library.
         */
        Library(Path dir) throws IOException {
            this.dir = dir;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            this.packageName = m.find() ? m.group(1) : null;
        }
    }

    static void writeLibraryRClasses(List<Library> libraries, Map<String, String> symbols,
            Map<String, String> styleables, Path classes) throws IOException {
        // Sorted by package. Libraries that share a package are merged into one R, and the
        // LinkedHashSet drops identical lines while keeping their order.
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Library library : libraries) {
            Path rTxt = library.dir.resolve("R.txt");
            if (library.packageName != null && Files.exists(rTxt)) {
                Set<String> lines = byPackage.computeIfAbsent(library.packageName, k -> new LinkedHashSet<>());
                lines.addAll(Files.readAllLines(rTxt));
            }
        }
        Path sources = target.resolve("library-r/src");
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            // Only names and types come from the library's R.txt; every value is looked up again
            // in the app-wide aapt output.
            for (String line : entry.getValue()) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 4) {
                    continue;
                }
                String key = parts[1] + "/" + parts[2];
                // Example: "int id toolbar 0x7f0a0001" becomes key "id/toolbar" with aapt's id. An
                // unknown key becomes 0, or "{ }" for an int[].
                String value = parts[0].equals("int[]") ? styleables.getOrDefault(key, "{ }") : symbols.getOrDefault(key, "0");
                // Fields are grouped by resource type; the TreeMap orders the inner classes by
                // name.
                types.computeIfAbsent(parts[1], k -> new StringBuilder())
                        .append("        public static ").append(parts[0]).append(' ').append(parts[2])
                        .append(" = ").append(value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + entry.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
                java.append("    public static final class ").append(type.getKey()).append(" {\n")
                        .append(type.getValue()).append("    }\n");
            }
            // Package a.b.c is written to target/library-r/src/a/b/c/R.java.
            Path file = sources.resolve(entry.getKey().replace('.', '/')).resolve("R.java");
            write(file, java.append("}\n").toString());
            files.add(file.toString());
        }
        // All generated sources are compiled in one javac call straight into the classes folder;
        // -proc:none skips annotation processing.
        List<String> javacArgs = new ArrayList<>(List.of("-nowarn", "-proc:none", "-d", classes.toString()));
        javacArgs.addAll(files);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, javacArgs.toArray(new String[0])) != 0) {
            throw new IllegalStateException("library R classes failed to compile");
        }
    }

    /** The R.java fields whose resource the app defines, as "type/name" (a style's real name) to id. */
    static Map<String, String> pins(Path appRes) throws IOException {
        // Maps an R.java-style key (dots turned into underscores) to the resource's real
        // "type/name".
        Map<String, String> defined = new HashMap<>();
        // Group 1 is the element name and group 2 is the rest of its opening tag, which holds the
        // name and type attributes.
        Pattern valuePattern = Pattern.compile("<(string|color|dimen|style|item|integer|bool|array|string-array)\\b([^>]*)>");
        Pattern namePattern = Pattern.compile("\\bname=\"([^\"]+)\"");
        Pattern typePattern = Pattern.compile("\\btype=\"([^\"]+)\"");
        for (Path dir : list(appRes)) {
            String folder = dir.getFileName().toString();
            // The type is the folder name up to its first qualifier: "drawable-hdpi" gives
            // drawable and "values-night" gives values.
            String type = folder.split("-")[0];
            for (Path file : list(dir)) {
                if (!type.equals("values")) {
                    // Everything from the first dot is dropped, so "bg.9.png" gives the name "bg".
                    String name = file.getFileName().toString().replaceAll("\\..*$", "");
                    defined.put(type + "/" + name, type + "/" + name);
                    continue;
                }
                // declare-styleable blocks are removed first, so nothing inside them counts as a
                // defined resource.
                String xml = Files.readString(file).replaceAll("(?s)<declare-styleable.*?</declare-styleable>", "");
                Matcher m = valuePattern.matcher(xml);
                while (m.find()) {
                    Matcher name = namePattern.matcher(m.group(2));
                    String valueType = m.group(1);
                    // An <item> takes its type from its type attribute. Without one, as with style
                    // items, the type is null and the item is skipped.
                    if (valueType.equals("item")) {
                        Matcher t = typePattern.matcher(m.group(2));
                        valueType = t.find() ? t.group(1) : null;
                    }
                    if (valueType != null && name.find()) {
                        // A style "Theme.App" is stored under the key style/Theme_App with the
                        // value style/Theme.App.
                        defined.put(valueType + "/" + name.group(1).replace('.', '_'), valueType + "/" + name.group(1));
                    }
                }
            }
        }
        Map<String, String> pins = new TreeMap<>();
        String type = null;
        Pattern classPattern = Pattern.compile("class (\\w+) \\{");
        Pattern fieldPattern = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);");
        // Reads R.java line by line. A class line sets the current type, and a field is pinned
        // only when the app defines that type/name. Fields seen before any class line have a null
        // type and never match.
        for (String line : Files.readAllLines(base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java"))) {
            Matcher c = classPattern.matcher(line);
            Matcher f = fieldPattern.matcher(line);
            if (c.find()) {
                type = c.group(1);
            } else if (f.find() && defined.containsKey(type + "/" + f.group(1))) {
                pins.put(defined.get(type + "/" + f.group(1)), f.group(2));
            }
        }
        return pins;
    }

    /**
     * Copies a res folder, leaving out -v30 and newer folders for libraries, and collects the ids
     * that its files declare with @+id or reference with @id.
     */
    static Path copyTree(Path from, Path to, boolean library, Set<String> ids) throws IOException {
        // Macros from every file in this tree are collected before any rewrite, so a reference in
        // one file can use a macro defined in another.
        Map<String, String> macros = new LinkedHashMap<>();
        Map<Path, String> texts = new LinkedHashMap<>();
        for (Path dir : list(from)) {
            Matcher v = VERSION_QUALIFIER.matcher(dir.getFileName().toString());
            // For a library, "values-v31" is skipped and "values-v21" is kept. App folders are
            // always kept.
            if (library && v.find() && Integer.parseInt(v.group(1)) >= 30) {
                continue;
            }
            for (Path file : list(dir)) {
                Path out = to.resolve(dir.getFileName().toString()).resolve(file.getFileName().toString());
                // Non-XML files are copied byte for byte, replacing any earlier copy.
                if (!file.toString().endsWith(".xml")) {
                    Files.createDirectories(out.getParent());
                    Files.copy(file, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String xml = Files.readString(file);
                // Both @+id/name and @id/name count. The name ends at the first non-word
                // character.
                Matcher id = Pattern.compile("@\\+?id/(\\w+)").matcher(xml);
                while (id.find()) {
                    ids.add(id.group(1));
                }
                if (library) {
                    Matcher macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(xml);
                    while (macro.find()) {
                        macros.put(macro.group(1), macro.group(2));
                    }
                }
                // Texts are held in memory until every macro has been collected.
                texts.put(out, xml);
            }
        }
        for (Map.Entry<Path, String> text : texts.entrySet()) {
            String xml = text.getValue();
            if (library) {
                // These rewrites turn library XML into forms aapt v1 accepts: <id> becomes an id
                // <item>, the format is dropped from android: attrs, percent dimens become dimen
                // items, and lStar gets a local float attr.
                xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                        .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>")
                        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                // Up to four passes, so a macro whose value names another macro is also expanded.
                // The loop stops early once no "@macro/" is left.
                for (int pass = 0; pass < 4 && xml.contains("@macro/"); pass++) {
                    for (Map.Entry<String, String> macro : macros.entrySet()) {
                        // A reference is replaced only when it is followed by '<' or '"', so
                        // "@macro/a" never cuts into "@macro/ab".
                        xml = xml.replace("@macro/" + macro.getKey() + "<", macro.getValue() + "<")
                                .replace("@macro/" + macro.getKey() + "\"", macro.getValue() + "\"");
                    }
                }
            }
            write(text.getKey(), xml);
        }
        return to;
    }

    /**
     * A missing folder gives an empty list. Sorting keeps copy and unzip order the same on every
     * run.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }

    /**
     * Collects classes.jar plus every .jar under libs, either of which may be absent.
     */
    static List<Path> jarsOf(Path unpacked) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(unpacked.resolve("classes.jar"))) {
            jars.add(unpacked.resolve("classes.jar"));
        }
        for (Path jar : list(unpacked.resolve("libs"))) {
            if (jar.toString().endsWith(".jar")) {
                jars.add(jar);
            }
        }
        return jars;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves the target folder, such as "../x", are
                // skipped by the check below.
                Path out = to.resolve(entry.getName()).normalize();
                // Directory entries are skipped because parent folders are created for each file.
                // module-info.class is never extracted into the shared folders.
                if (entry.isDirectory() || !out.startsWith(to) || entry.getName().endsWith("module-info.class")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Jars from several AARs share one output folder, so a later entry overwrites an
                // earlier file with the same path.
                try (OutputStream os = Files.newOutputStream(out)) {
                    in.transferTo(os);
                }
            }
        }
    }

    /**
     * Creates any missing parent folders and writes the text as UTF-8.
     */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }
}

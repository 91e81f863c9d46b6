/*
 * JUnit tests that drive the launcher entry points end to end. Each test builds real jars and
 * launcher.conf text in a temporary folder, runs JLauncherBatch or JLauncher main, and checks
 * which files were moved and what the started application logged. Helpers build a jar whose main
 * class is the nested App, write task sections in the key: value format the config classes read,
 * and capture System.out around a call. Assertions on app.log poll for that file rather than read
 * it at once.
 */
package eu.galnolix.verupdate.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galnolix.verupdate.utils.JReplace;
import eu.galnolix.verupdate.utils.JReplaceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.LoadedTwice;

class JLauncherTest {

    /**
     * JUnit gives each test a fresh folder; one test reassigns it to a subfolder so that the
     * helpers resolve paths against that subfolder instead.
     */
    @TempDir
    Path dir;

    /**
     * Bytes of the new jar, set by prepareUpgrade and compared by assertUpgraded.
     */
    private byte[] newJar;

    /** The application started by the launcher: appends its arguments to app.log beside its conf. */
    public static class App {
        public static void main(String[] args) throws IOException {
            // The log goes beside the first argument, the conf path, so it lands in the test
            // folder whatever the working directory is; for example, arguments dir/app.conf and -v
            // append the line "dir/app.conf -v".
            Path log = Paths.get(args[0]).toAbsolutePath().resolveSibling("app.log");
            Files.write(log, (String.join(" ", args) + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
    }

    /**
     * Writes a jar whose manifest names App as main class and optionally sets Class-Path. It holds
     * the given classes, or App alone when none are given, copied from the test classpath, plus a
     * version.txt entry, so jars with different versions differ in bytes.
     */
    private static Path jar(Path file, String version, String classPath, Class<?>... more) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, App.class.getName());
        if (classPath != null) {
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file), manifest)) {
            for (Class<?> cls : more.length > 0 ? more : new Class<?>[]{App.class}) {
                String entry = cls.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                // Reads the compiled class bytes through the class's own loader; the loop ends
                // when read returns 0 or -1.
                try (InputStream in = cls.getClassLoader().getResourceAsStream(entry)) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                }
            }
            out.putNextEntry(new JarEntry("version.txt"));
            out.write(version.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Builds one Task section with Class, Method, ArgsNum, one ArgN line per argument and
     * Classpath. Each argument is a type name, a comma and the value; for example, one argument
     * "java.lang.String,x" gives ArgsNum: 1 and Arg0: java.lang.String,x.
     */
    private static String task(int n, String cls, String method, String classpath, String... args) {
        StringBuilder sb = new StringBuilder("Section: Task" + n + "\nClass: " + cls + "\nMethod: " + method
                + "\nArgsNum: " + args.length + "\n");
        for (int a = 0; a < args.length; a++) {
            sb.append("Arg").append(a).append(": ").append(args[a]).append("\n");
        }
        return sb.append("Classpath: ").append(classpath).append("\nEndSection\n").toString();
    }

    /**
     * Writes dir/launcher.conf with a Tasks section whose TaskNum equals the number of task
     * sections appended after it.
     */
    private Path conf(String... tasks) throws IOException {
        String text = "# launcher.conf\nSection: Tasks\nTaskNum: " + tasks.length + "\nEndSection\n"
                + String.join("", tasks);
        return Files.write(dir.resolve("launcher.conf"), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Task0 upgrades dir from dir/upgradesklep, Task1 runs app.jar with app.conf and lang. */
    private Path appConf(String lang) throws IOException {
        // Task1's single argument is typed as a String array whose value part is the conf path and
        // lang separated by a comma; the tests expect the started App to receive them as two
        // separate arguments.
        return conf(task(0, "eu.galnolix.verupdate.utils.JReplace", "replace", "",
                "java.lang.String," + dir, "java.lang.String," + dir.resolve("upgradesklep"), "java.lang.String,app.jar"),
                task(1, "", "jar", "file:" + dir.resolve("app.jar"),
                        "[Ljava.lang.String;," + dir.resolve("app.conf") + "," + lang));
    }

    private String waitForLog() throws Exception {
        Path log = dir.resolve("app.log");
        // Polls every 100 ms up to 300 times, about 30 seconds, then waits 200 ms more so that a
        // write in progress can finish; if the log never appears, readAllBytes throws and the test
        // fails.
        for (int i = 0; i < 300 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return new String(Files.readAllBytes(log), StandardCharsets.UTF_8).trim();
    }

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a UTF-8 buffer while the job runs and restores it in finally, even when
     * the job throws, so later output goes to the real console.
     */
    private static String out(Job job) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    /**
     * The upgrade must replace app.jar with the new bytes and remove the jar from upgradesklep,
     * not just copy it.
     */
    private void assertUpgraded() throws IOException {
        assertArrayEquals(newJar, Files.readAllBytes(dir.resolve("app.jar")));
        assertFalse(Files.exists(dir.resolve("upgradesklep/app.jar")));
    }

    /**
     * The old and new jars share the same Class-Path; only version.txt differs between them.
     */
    private void prepareUpgrade(String classPath) throws IOException {
        jar(dir.resolve("app.jar"), "old", classPath);
        newJar = Files.readAllBytes(jar(dir.resolve("upgradesklep/app.jar"), "new", classPath));
    }

    @Test
    void helpWhenFirstTwoArgumentsNameNoJarNorLauncherConf() throws Exception {
        String help = "Program może być uruchomiony wyłącznie z parametrami!";
        // Each argument list here must print help: empty, an unknown word, a jar given only in
        // third place, and -old placed before a conf name.
        assertTrue(out(() -> JLauncherBatch.main(new String[0])).startsWith(help));
        assertTrue(out(() -> JLauncherBatch.main(new String[]{"foo"})).startsWith(help));
        assertTrue(out(() -> JLauncherBatch.main(new String[]{"a", "b", "x.jar"})).startsWith(help));
        assertTrue(out(() -> JLauncherBatch.main(new String[]{"-old", "launcher.conf"})).startsWith(help));
    }

    @Test
    void launchUpgradesThenStartsJarWithDerivedConf() throws Exception {
        prepareUpgrade("lib/");
        // An extra file in upgradesklep/lib must follow the jar into dir/lib.
        Files.write(Files.createDirectories(dir.resolve("upgradesklep/lib")).resolve("x.txt"), new byte[0]);
        String printed = out(() -> JLauncherBatch.main(new String[]{dir.resolve("app.jar").toString(), "-v"}));
        assertTrue(printed.contains("Upgrade zakończony sukcesem"), printed);
        assertUpgraded();
        assertTrue(Files.exists(dir.resolve("lib/x.txt")));
        // The conf is derived from the jar name, so app.jar gives app.conf, and the remaining
        // argument -v follows it.
        assertEquals(dir.resolve("app.conf") + " -v", waitForLog());
    }

    @Test
    void launchCreatesMissingUpdateFolderAndReportsMissingJar() throws Exception {
        // Reassigning dir makes every helper build under the folder with a space; no upgradesklep
        // exists there yet, and the launcher must create it.
        dir = Files.createDirectories(dir.resolve("my app")); // a folder with a space
        jar(dir.resolve("app.jar"), "old", "lib/");
        JLauncherBatch.main(new String[]{dir.resolve("app.jar").toString()});
        assertTrue(Files.isDirectory(dir.resolve("upgradesklep")));
        assertEquals(dir.resolve("app.conf").toString(), waitForLog());

        // A jar path that does not exist must be reported instead of launched.
        String printed = out(() -> JLauncherBatch.main(new String[]{dir.resolve("nope.jar").toString()}));
        assertTrue(printed.startsWith("Nie wykryto programu jar"), printed);
    }

    @Test
    void oldConfigLaunchTakesJarConfAndLangFromLauncherConf() throws Exception {
        prepareUpgrade("lib/");
        Path conf = appConf("lang=en");
        // The conf comes first; the trailing other.jar must not change which jar starts, and
        // lang=en from the conf must come before -v.
        JLauncherBatch.main(new String[]{conf.toString(), "-v", "other.jar"});
        assertUpgraded();
        assertEquals(dir.resolve("app.conf") + " lang=en -v", waitForLog());
    }

    @Test
    void oldTaskRunUpgradesAndRunsJarTaskWithoutClassPath() throws Exception {
        // A null Class-Path leaves the manifest without that attribute, so the jar task must run
        // without it.
        prepareUpgrade(null);
        JLauncherBatch.main(new String[]{appConf("lang=en").toString(), "-old"});
        assertUpgraded();
        assertEquals(dir.resolve("app.conf") + " lang=en", waitForLog());
    }

    @Test
    void taskLauncherRunsTheSameTasksWithoutClassPath() throws Exception {
        prepareUpgrade(null);
        JLauncher.main(new String[]{appConf("lang=en").toString()});
        assertUpgraded();
        assertEquals(dir.resolve("app.conf") + " lang=en", waitForLog());
    }

    @Test
    void replaceSkipsMovesOrFails() throws Exception {
        Path appl = dir.resolve("appl");
        Path upd = dir.resolve("upd");
        Files.createDirectories(upd.resolve("lib"));
        Files.write(upd.resolve("lib/a.jar"), "a".getBytes(StandardCharsets.UTF_8));
        // With no app.jar in upd, replace returns false and lib/a.jar stays where it is.
        assertFalse(JReplace.replace(appl.toString(), upd.toString(), "app.jar"));
        assertTrue(Files.exists(upd.resolve("lib/a.jar")));

        Files.write(upd.resolve("app.jar"), "new".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(appl);
        Files.write(appl.resolve("app.jar"), "old".getBytes(StandardCharsets.UTF_8));
        // With app.jar present, both files move into appl, appl/lib is created, and upd itself
        // remains.
        assertTrue(JReplace.replace(appl.toString(), upd.toString(), "app.jar"));
        assertEquals("new", new String(Files.readAllBytes(appl.resolve("app.jar")), StandardCharsets.UTF_8));
        assertTrue(Files.exists(appl.resolve("lib/a.jar")));
        assertTrue(Files.isDirectory(upd));
        assertFalse(Files.exists(upd.resolve("app.jar")));

        Files.write(upd.resolve("app.jar"), "new".getBytes(StandardCharsets.UTF_8));
        // Passing the existing file appl/app.jar as the target folder makes directory creation or
        // the move fail, which must surface as a JReplaceException wrapping the IOException.
        JReplaceException e = assertThrows(JReplaceException.class,
                () -> JReplace.replace(appl.resolve("app.jar").toString(), upd.toString(), "app.jar"));
        assertTrue(e.getCause() instanceof IOException);
    }

    @Test
    void configFormatSplitsKeyAtFirstColonWithinSections() throws Exception {
        // Keys split at the first colon, so values such as C:/appl keep their own colon; the Arg2
        // line after EndSection must not overwrite x.jar.
        Path conf = conf("Section: Task0\nArgsNum: 3\n"
                + "Arg0: java.lang.String,C:/appl\nArg1: java.lang.String,C:/appl/upd\nArg2: java.lang.String,x.jar\nEndSection\n"
                + "Arg2: java.lang.String,y.jar\n");
        JLauncherConfOld old = new JLauncherConfOld(new String[]{conf.toString()});
        assertEquals("C:/appl", old.getApplDirStr());
        assertEquals("C:/appl/upd", old.getUpdateDirStr());
        assertEquals("x.jar", old.getApplFileStr());
    }

    @Test
    void commandDerivesConfQuotesSpacesAndFiltersLang() throws Exception {
        Path jar = Files.createDirectories(dir.resolve("my app")).resolve("pcpos7.jar");
        Files.write(jar, new byte[0]);
        JLauncherConf conf = new JLauncherConf(new String[]{jar.toString(), "-v"});
        // The jar path contains a space, so it is quoted, and the derived conf sits beside it;
        // below, a second argument x.conf is used instead of the derived conf and left unquoted.
        assertTrue(conf.getFullCommand().endsWith(" -jar \"" + jar + "\" \"" + dir.resolve("my app/pcpos7.conf") + "\" -v"),
                conf.getFullCommand());
        assertEquals(dir.resolve("my app/upgradesklep").toString(), conf.getUpdateDirStr());

        conf = new JLauncherConf(new String[]{jar.toString(), "x.conf"});
        assertTrue(conf.getFullCommand().endsWith(" -jar \"" + jar + "\" x.conf"), conf.getFullCommand());

        JLauncherConfOld old = new JLauncherConfOld(new String[]{appConf("lang=PL").toString(), "-v"});
        // The old-format command leaves paths unquoted, and lang=PL does not appear after the conf
        // path.
        assertTrue(old.getFullCommand().endsWith(" -jar " + dir.resolve("app.jar") + " " + dir.resolve("app.conf") + " -v"),
                old.getFullCommand());
    }

    @Test
    void taskRunnerStopsOnMissingClassOrMethod() throws Exception {
        String replace = "eu.galnolix.verupdate.utils.JReplace";
        // Both reflection errors must reach the caller; the second config passes one String, while
        // replace takes three.
        Path missingClass = conf(task(0, replace + "X", "replace", ""));
        assertThrows(ClassNotFoundException.class, () -> out(() -> new JLauncherStartOld(missingClass.toString())));
        Path missingMethod = conf(task(0, replace, "replace", "", "java.lang.String,x"));
        assertThrows(NoSuchMethodException.class, () -> out(() -> new JLauncherStartOld(missingMethod.toString())));
    }

    @Test
    void childFirstClassAskedForAgainIsNotDefinedTwice() throws Exception {
        // The task class gets a jar of its own and runs through JLauncher; the test passes only if
        // nothing escapes, such as the LinkageError that defining the class twice would raise.
        Path twice = conf(task(0, LoadedTwice.class.getName(), "run",
                jar(dir.resolve("twice.jar"), "1", null, LoadedTwice.class).toString()));
        JLauncher.main(new String[]{twice.toString()});
    }
}

/*
 * Builds the command line that restarts an application jar in a new JVM and works out the
 * directories used to upgrade it. The no-argument constructor fixes the separator, the java
 * executable and the current JVM's own options. The argument constructor then finds the jar and
 * its .conf file, builds the argument tail, and joins everything into fullCommand. Each step reads
 * fields set by the one before, so the call order in the constructor matters.
 */
package eu.galnolix.verupdate.launcher;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JLauncherConf {

    protected String sep = "";
    protected String javaCmd = "";
    protected String paramBefore = "";
    protected String paramAfter = "";
    /**
     * Stays null until a .conf argument is seen or setParamConf derives a name from the jar.
     * paramConfExists records only the first case and decides whether setParamAfter appends the
     * derived name.
     */
    protected String paramConf = null;
    protected boolean paramConfExists = false;
    protected String fullCommand = null;
    protected String applDirStr = null;  // katalog pliku jar
    protected String updateDirStr = null;  // dir do aktualizacji
    protected String applFileStr = null;  // file jar glowny plik

    public JLauncherConf() {
        // The separator must be set first because setJavaCmd builds the java.home path with it.
        sep = System.getProperty("file.separator");
        setJavaCmd();
        setParamBefore();
    }

    public JLauncherConf(String[] args) {
        this();
        addParam(args);
        setParamAfter(args);
        setFullCommand();
    }

    private void setJavaCmd() {

        // On Linux the plain java binary is used. Elsewhere javaw.exe is chosen when no console is
        // attached, so the child opens no console window, and java.exe otherwise.
        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
            javaCmd = quote(System.getProperty("java.home")
                    + sep + "bin" + sep + "java");
        } else if (System.console() == null) {
            javaCmd = quote(System.getProperty("java.home")
                    + sep + "bin" + sep + "javaw.exe");
        } else {
            javaCmd = quote(System.getProperty("java.home")
                    + sep + "bin" + sep + "java.exe");
        }
    }

    public String getJavaCmd() {
        return this.javaCmd;
    }

    public void setParamBefore() {

        // The current JVM's options, such as -Xmx512m, are passed on so the child runs with the
        // same settings. With none, paramBefore stays "", and the joined command then has a double
        // space, which batchJar's splitting ignores.
        String[] inputArgTab = ManagementFactory.
                getRuntimeMXBean().
                getInputArguments().
                toArray(new String[0]);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String inputArg : inputArgTab) {
            if (!first) {
                sb.append(" ");
            }
            sb.append(quote(inputArg));
            first = false;
        }
        if (sb.length() > 0) {
            paramBefore = sb.toString();
        }

    }

    public String getParamBefore() {
        return paramBefore;
    }

    public String getParamAfter() {
        return paramAfter;
    }

    public void addParam(String[] args) {

        String appl = null;

        // Matching ignores case, and the last .jar and last .conf arguments win. With no argument
        // ending in .jar the directory fields stay null, which upgradeProgram then reports.
        for (String arg : args) {
            // Matching ignores case, so APP.JAR counts as a jar.
            if (arg.toLowerCase().endsWith(".jar")) {
                appl = arg;

            } else if (arg.toLowerCase().endsWith(".conf")) {
                paramConf = arg;
                paramConfExists = true;

            }
        }

        if (appl == null) {
            return;
        }
        Path applPath = Paths.get(appl);
        // A path that does not exist or is a directory leaves all three directory fields null.
        if (!(Files.exists(applPath)) || Files.isDirectory(applPath)) {
            return;
        }

        File applFile = new File(applPath.toAbsolutePath().toString());
        applFileStr = applFile.getName();
        applDirStr = applFile.getParent();

        if (applDirStr == null) {
            applDirStr = System.getProperty("user.dir");
        }

        // For example, jar /opt/pos/pcpos7.jar gives applFileStr pcpos7.jar, applDirStr /opt/pos
        // and updateDirStr /opt/pos/upgradesklep.
        updateDirStr = applDirStr + sep + "upgradesklep";

        if (!paramConfExists) {
            setParamConf(appl);
        }

    }

    public void setParamAfter(String[] args) {

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String arg : args) {
            if (!first) {
                sb.append(" ");
            }
            sb.append(quote(arg));
            // When no .conf argument was given, the derived configuration name follows the jar.
            // For example, args ["pos/pcpos7.jar"] give paramAfter "pos/pcpos7.jar
            // pos/pcpos7.conf".
            if (!paramConfExists && arg.toLowerCase().endsWith(".jar")) {
                sb.append(" ").append(paramConf);
            }

            first = false;
        }
        if (sb.length() > 0) {
            paramAfter = sb.toString();
        }

    }

    // Sprawdza i extra daje cudzysłowie.
    protected String quote(String arg) {

        // Strings under three characters and ones already starting with a quote are returned
        // unchanged. Any other string containing a space is wrapped, so C:\My App\a.jar becomes
        // "C:\My App\a.jar".
        if (arg.length() < 3) {
            return arg;
        }

        if (arg.charAt(0) == '"') {
            return arg;
        }

        if (arg.indexOf(' ') != -1) {
            return "\"" + arg + "\"";
        }

        return arg;
    }

    public String getFullCommand() {
        return fullCommand;
    }

    public String getApplDirStr() {
        return applDirStr;
    }

    public String getUpdateDirStr() {
        return updateDirStr;
    }

    public String getApplFileStr() {
        return applFileStr;
    }

    protected void setParamConf(String appl) {

        // Matching here is case-sensitive, and replace changes every occurrence in the path. Four
        // jar names map to fixed configuration names; any other jar has each ".jar" replaced by
        // ".conf".
        if (appl.contains("pcpos7.jar")) {
            paramConf = quote(appl.replace("pcpos7.jar", "pcpos7.conf"));

        } else if (appl.contains("pcpetrolpos.jar")) {
            paramConf = quote(appl.replace("pcpetrolpos.jar", "pcpos7.conf"));
            
        } else if (appl.contains("pcmplatform.jar")) {
            paramConf = quote(appl.replace("pcmplatform.jar", "pcmp.conf"));
            
        } else if (appl.contains("BackScreen.jar")) {
            paramConf = quote(appl.replace("BackScreen.jar", "Screen.conf"));

        } else {
            paramConf = quote(appl.replace(".jar", ".conf"));
        }

    }

    // Składanie polecenia uruchamiającego:
    // java
    // parametry przed komendą uruchamiającą
    // -jar aplikacja z parametrami
    public void setFullCommand() {
        // Empty parts still add separators: an empty paramBefore gives java␣␣-jar followed by the
        // tail.
        this.fullCommand = String.join(" ", javaCmd, paramBefore, "-jar", paramAfter);
    }

}

/*
 * Picks a launch mode from the first two command-line arguments. It then either hands off to the
 * older task-based starter, prints help, or builds a launch configuration. On the configuration
 * paths it first tries to upgrade the application jar from its update directory and then starts
 * the configured command as a separate process. JLauncherConf supplies the directories, the jar
 * file name and the full command line. upgradeProgram runs before batchJar, so any replacement is
 * done before the new process starts.
 */
package eu.galnolix.verupdate.launcher;

import eu.galnolix.verupdate.utils.JReplace;
import eu.galnolix.verupdate.utils.JReplaceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JLauncherBatch {

    /**
     * Launch modes returned by getMethodLauncher. OLD_CONF and NEW_CONF both lead to upgrade and
     * launch; they differ only in which configuration class reads the arguments.
     */
    private static final int NEW_CONF = 0;
    private static final int OLD_CONF = 1;
    private static final int OLD_RUN = 2;
    private static final int UNKNOWN_CONF = 3;

    public static String getApplicationVersion() {
        return "7.8.65.0";
    }

    public static String getApplicationDate() {
        return "20230101";
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 0) {
            JLauncherMessage.messageHelp();
            return;
        }

        int methodLauncher = getMethodLauncher(args);

        if (methodLauncher == OLD_RUN) {
            new JLauncherStartOld(args[0]);
        } else if (methodLauncher == UNKNOWN_CONF) {
            JLauncherMessage.messageHelp();
        } else {
            JLauncherConf jLauncherConf = null;
            if (methodLauncher == NEW_CONF){
                jLauncherConf = new JLauncherConf(args);
            } else {
                jLauncherConf = new JLauncherConfOld(args);
            }
            upgradeProgram(jLauncherConf.getApplDirStr(), jLauncherConf.getUpdateDirStr(), jLauncherConf.getApplFileStr());
            batchJar(jLauncherConf.getFullCommand());

        }

    }

    /**
     * Only the first two arguments are examined, case-insensitively, and a name containing
     * "launcher.conf" counts only in first position. For example, ["launcher.conf", "-old"] gives
     * OLD_RUN, ["launcher.conf"] gives OLD_CONF, ["app.jar", "x"] gives NEW_CONF and ["x.txt"]
     * gives UNKNOWN_CONF. An argument containing both "-old" and ".jar" counts only as -old.
     */
    private static int getMethodLauncher(String[] args) {
        boolean confOld = false;
        boolean conf = false;
        boolean jar = false;
        
        
        for(int idx = 0; idx < args.length && idx < 2; idx++){
            if(idx == 0 && args[idx].toLowerCase().contains("launcher.conf")){
                conf = true;
            } else if (args[idx].toLowerCase().contains("-old")){
                confOld = true;
            } else if (args[idx].toLowerCase().contains(".jar")){
                jar = true;
            }
        }
        
        if(confOld && conf) return OLD_RUN;
        if(conf) return OLD_CONF;
        if(jar) return NEW_CONF;
        return UNKNOWN_CONF;
    }

    private static void upgradeProgram(String applDir, String updateDir, String applFile) throws JReplaceException {

        // Each missing value is reported and the method returns without upgrading. These are the
        // fields JLauncherConf leaves null when it found no usable jar.
        if (applFile == null) {
            final String messageTxt = "Nie wykryto programu jar";
            final String messageType = "Błąd";
            JLauncherMessage.messageError(messageTxt, messageType);
            return;
        }
        if (applDir == null) {
            final String messageTxt = "Nie odnaleziono katalogu programu jar";
            final String messageType = "Błąd";
            JLauncherMessage.messageError(messageTxt, messageType);
            return;
        }
        if (updateDir == null) {
            final String messageTxt = "Nie odnaleziono katalogu programu do aktualizacjir";
            final String messageType = "Błąd";
            JLauncherMessage.messageError(messageTxt, messageType);
            return;
        }

        boolean executeUpgrade = true;
        File dirUpgrade = new File(updateDir);
        // A missing update directory is created (by mkdir, so only its last level) and the upgrade
        // is skipped for this run, leaving the directory ready for files on a later start.
        if (!dirUpgrade.exists()) {
            dirUpgrade.mkdir();
            executeUpgrade = false;
        }
        if (executeUpgrade) {
            boolean upgraded = JReplace.replace(applDir, updateDir, applFile);
            if (upgraded) {
                System.out.println("\n-- Upgrade zakończony sukcesem -- !\n");
            } else {
                System.out.println("\n-- Upgrade pominięty !\n");
            }
        }

    }

    private static void batchJar(String command) throws IOException {

        System.out.println("command: " + command);
        Runtime runtime = Runtime.getRuntime();
        // The command is split into an argument list; an argument that quote() wrapped in quotes
        // stays whole, without them. The process is started and not waited for, so this method
        // returns right after the launch.
        List<String> cmd = new ArrayList<String>();
        // A quoted token or a run of non-space characters forms one argument. For example,
        // "C:\Program Files\java.exe" -jar a.jar gives [C:\Program Files\java.exe, -jar, a.jar],
        // and runs of spaces produce no empty arguments.
        Matcher arg = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(command);
        while (arg.find()) {
            cmd.add(arg.group(1) != null ? arg.group(1) : arg.group());
        }
        runtime.exec(cmd.toArray(new String[0]));
    }

}

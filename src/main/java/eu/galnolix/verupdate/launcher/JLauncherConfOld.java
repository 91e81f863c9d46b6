/*
 * Reads the older key:value configuration file named by the first argument. From it come the
 * application directory, update directory, jar name, configuration file and an optional language
 * token; the parent's command is then built from these. The constructor relies on the implicit
 * parent constructor having already set the separator, java executable and JVM options. addParam
 * fills the fields from the file, setParamAfter keeps only the extra arguments, and setFullCommand
 * joins them, deriving the configuration name from the jar path when the file gave none.
 */
package eu.galnolix.verupdate.launcher;

import java.io.File;
import java.util.HashMap;

public class JLauncherConfOld extends JLauncherConf{
    
    /**
     * Language token taken from the second task's arguments; it is left out of the command when
     * null or ending in "=pl".
     */
    private String langStr = null;

    public JLauncherConfOld(String[] args) throws Exception {
        
        addParam(args[0]);
        
        setParamAfter(args);

        setFullCommand();

    }

    public void addParam(String confPath) throws Exception {
        
        HashMap<java.lang.String, java.lang.String> confTable = new HashMap<java.lang.String, java.lang.String>();
        loadConfigFile(confPath, confTable);
        
        int taskNum = 0;

        
        // Integer.parseInt throws NumberFormatException when Tasks:TaskNum or a task's ArgsNum key
        // is absent. This also happens when the file does not exist, because loadConfigFile then
        // leaves the table empty.
        taskNum = Integer.parseInt(confTable.get("Tasks:TaskNum")); // liczba wykonywanych tasków
        
        String prefix = "";
        
        for (int t=0; t<taskNum; t++) {
            prefix = "Task"+t;
            
            // argumenty metody wywoływanej w tasku
            int aArg = Integer.parseInt(confTable.get(prefix+":ArgsNum")); // liczba argumentów metody wywoływanej w tasku       

            for (int a=0; a<aArg; a++) {
                // Every ArgN key below ArgsNum must be present, since parseParamAsTab trims its
                // value at once. Values are comma lists whose first element is a type name,
                // ignored here. For example, "Arg0: java.lang.String, C:\pos" in section Task0
                // sets applDirStr to C:\pos.
                String[] argTab = parseParamAsTab(confTable.get(prefix+":Arg"+java.lang.Integer.toString(a)));
                if (argTab.length >= 2) { // jeśli są co najmniej 2 elementy
                    if(argTab.length == 2){
                        // Task0's two-element arguments Arg0, Arg1 and Arg2 supply, in order, the
                        // application directory, update directory and jar file name.
                        if(t == 0 && a == 0){
                            this.applDirStr = argTab[1];
                        } else if(t == 0 && a == 1){
                            this.updateDirStr = argTab[1];
                        } else if(t == 0 && a == 2){
                            this.applFileStr = argTab[1];
                        }
                    } else {
                        String [] slice = new String[argTab.length-1];
                        for(int idx=1; idx < argTab.length; idx++){
                            slice[idx-1] = argTab[idx];
                        }
                        // In Task1, any argument with more than one value sets paramConf from the
                        // first value and langStr from the second. A later argument overwrites an
                        // earlier one.
                        if(t == 1 && slice.length > 0){
                           this.paramConf = quote(slice[0]);
                           if(slice.length > 1){
                               langStr = slice[1];
                           }
                        }
                    }
                }
            }
            

        }
        
    }
    
    /**
     * Lines starting with # are skipped. "Section: Name" opens a section and "EndSection" closes
     * it. Every other line is split at its first colon and stored under "section:key", so values
     * such as C:\pos keep their colon. A section line with more than one colon leaves the current
     * section unchanged, and keys outside any section get a leading colon. Read errors are
     * printed, and entries read so far stay in the table.
     */
    private void loadConfigFile(String localPath, HashMap<String, String> confTable) {
        java.io.BufferedReader br = null;
        java.io.File fConf = null;
        java.lang.String section = "";
        java.lang.String sLine = "";
        java.lang.String line = "";
        java.lang.String param = "";
        java.lang.String str = "";
        
        confTable.clear();
        
        fConf = new java.io.File(localPath);
        if (!fConf.exists()) {
            return;
        }
        
	try {
            br = new java.io.BufferedReader(new java.io.FileReader(fConf));
            sLine = br.readLine();
            sLine = sLine.trim();

            while (sLine != null) {
                line = sLine.trim();

                if (!line.startsWith("#")) {

                    if (line.startsWith("Section:")) {
                        String[] secArray = line.split(":");
                        if (secArray.length == 2) {
                            section = secArray[1].trim();
                        }
                    } else if (line.startsWith("EndSection")) {
                        section = "";
                    } else if (line.length() > 0) { // wiersz parametru w postaci klucz:wartość
                        int pos = line.indexOf(":");
                        if (pos > -1) {
                            param = line.substring(0, pos).trim();
                            str = line.substring(pos + 1).trim();
                            confTable.put(section + ":" + param, str);
                        }

                    }
                }
                sLine = br.readLine(); // nowa linia
            }

	} catch (Throwable e) {
            e.printStackTrace();
	} finally {
            try {
		if (br != null) {
                    br.close();
                }
            } catch (Throwable ex) {
            }
        }
	
    }
    
    /**
     * A blank string gives an empty array; otherwise the comma-separated pieces are trimmed, so "a
     * , b" gives ["a", "b"].
     */
    private String[] parseParamAsTab(java.lang.String paramStr) {
        String[] tab = new String[0];
        if (paramStr.trim().length() == 0) {
            return tab;
    }
    
        tab = paramStr.split(",");
        for (int i = 0; i < tab.length; i++) {
            tab[i] = tab[i].trim();
    }
        return tab;
    }
    
    @Override
    public void setParamAfter(String[] args) {

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String arg : args) {
            // .jar and .conf arguments are dropped because the jar and configuration come from the
            // file. With only launcher.conf given, paramAfter stays "".
            if(!(arg.toLowerCase().endsWith(".jar") || arg.toLowerCase().endsWith(".conf"))){
                if (!first) {
                    sb.append(" ");
                }
                sb.append(quote(arg));
                first = false;
            }
        }
        if (sb.length() > 0) {
            paramAfter = sb.toString();
        }

    }
    
    @Override
    public void setFullCommand(){
        
        // The jar path is made absolute and quoted before setParamConf, whose replace keeps those
        // quotes in the derived configuration name.
        String jarStr = new File(applDirStr, applFileStr).getAbsolutePath();
        jarStr = this.quote(jarStr);
        if(this.paramConf == null){
            setParamConf(jarStr);
        }
        
        // The check ignores case. For example, langStr "lang=en" gives ... -jar C:\pos\pcpos7.jar
        // C:\pos\pcpos7.conf lang=en. trim removes the trailing space left by an empty paramAfter.
        if(this.langStr == null || this.langStr.toLowerCase().endsWith("=pl")){
            this.fullCommand = String.join(" ", javaCmd, paramBefore, "-jar", jarStr, this.paramConf, paramAfter).trim();
        } else {
            this.fullCommand = String.join(" ", javaCmd, paramBefore, "-jar", jarStr, this.paramConf, this.langStr, paramAfter).trim();
        }
    }
    
}

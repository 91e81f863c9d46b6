package eu.galnolix.verupdate.launcher;

import eu.galnolix.verupdate.dynavercheck.DynaVerCheckException;

import java.io.IOException;
import java.net.JarURLConnection;
import java.util.HashMap;
import java.util.jar.Attributes;

/**
 * Reads a sectioned config file and handles tasks Task0..TaskN-1. Each task either runs a jar
 * through its manifest Main-Class or loads a class from the task's own classpath and calls one
 * static method on it by reflection.
 */
public class JLauncher {
    
    public static String getApplicationVersion() {
        return "7.7.63.172";
    }
    
    public static String getApplicationDate() {
        return "20220201";
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        // The first argument is the config file path. Any further arguments are ignored.
        if (args.length == 0) {
            return;
        }
        if (args.length > 0) {
            new JLauncher(args[0]);
        }   
    }
    
    /**
     * Wczytanie pliku konfig.
     *
     * @param localPath lokalna scieżka pliku konfiguracyjnego
     * @param confTable tablica skonfigurowanych dyn bindow
     *
     */
    private void loadConfigFile(String localPath, HashMap<String, String> confTable) {
        java.io.BufferedReader br = null;
        java.io.File fConf = null;
        java.lang.String section = "";
        java.lang.String sLine = "";
        java.lang.String line = "";
        java.lang.String param = "";
        java.lang.String str = "";
        
        // The table is emptied first, so a missing or unreadable file leaves it empty rather than
        // holding earlier entries.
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

                // Lines starting with # are skipped. A parameter line splits only at its first
                // colon, so 'Arg0: a:b' inside 'Section: Task0' is stored as key 'Task0:Arg0' with
                // value 'a:b'.
                if (!line.startsWith("#")) {

                    if (line.startsWith("Section:")) {
                        // A header with a second colon, such as 'Section:a:b', splits into three
                        // parts and leaves the current section unchanged.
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
                            // Keys outside any section get an empty prefix, such as ':Name'. A
                            // repeated key overwrites the earlier value.
                            confTable.put(section + ":" + param, str);
                        }

                    }
                }
                sLine = br.readLine(); // nowa linia
            }

	} catch (Throwable e) {
            // Read errors are only printed, and entries read up to that point stay in the table.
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
     * Splits a comma list and trims each item, so ' a , b ' gives [a, b] and blank input gives an
     * empty array. Inner empty items stay: 'a,,b' gives three entries.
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
    
    /**
     * Every task is parsed first and then started in order. A malformed task therefore stops the
     * launcher before any task runs.
     */
    public JLauncher(java.lang.String confPath) throws Exception {


    
        HashMap<java.lang.String, java.lang.String> confTable = new HashMap<java.lang.String, java.lang.String>();
        loadConfigFile(confPath, confTable);
        
        java.net.URL[][]                 classPathTab;
        java.lang.String[][]             classPathItemTab;
        java.lang.String[]               classNameTab;
        java.lang.String[]               classMethodTab;
        TLocArgDesc[][]                  methodArgTab;
        int                              taskNum = 0;
        String prefix = "";
        
        // Tasks:TaskNum is required. Tasks are read from the sections Task0 through
        // Task(TaskNum-1).
        taskNum = Integer.parseInt(confTable.get("Tasks:TaskNum")); // liczba wykonywanych tasków
        classNameTab = new java.lang.String[taskNum];
        classMethodTab = new java.lang.String[taskNum];
        methodArgTab = new TLocArgDesc[taskNum][];
        classPathItemTab = new java.lang.String[taskNum][];
        classPathTab = new java.net.URL[taskNum][];  
        
        for (int t=0; t<taskNum; t++) {
            prefix = "Task"+t;
            
            // Class and Method must be present in every task section. For jar tasks, Class is
            // present but empty.
            classNameTab[t]   = confTable.get(prefix+":Class").trim(); // nazwa klasy wykonywanej w tasku
            classMethodTab[t] = confTable.get(prefix+":Method").trim(); // metoda klasy
            
            // argumenty metody wywoływanej w tasku
            int aArg = Integer.parseInt(confTable.get(prefix+":ArgsNum")); // liczba argumentów metody wywoływanej w tasku       
            methodArgTab[t] = new TLocArgDesc[aArg];
            for (int a=0; a<aArg; a++) {
                // Each ArgN has the form 'type,value[,value...]'. With one value the argument is
                // that string; with more, e.g. '[Ljava.lang.String;,a,b', it is the String[] {a,
                // b}.
                String[] argTab = parseParamAsTab(confTable.get(prefix+":Arg"+java.lang.Integer.toString(a)));
                if (argTab.length >= 2) { // jeśli są co najmniej 2 elementy
                    // The argument type is resolved by the launcher's own loader, not the task
                    // classpath.
                    Class      argClass = Class.forName(argTab[0]); // klasa argumentu
                    java.lang.Object argVal = null;
                    // Values are always String or String[], so the declared type must accept that
                    // value when the method is invoked.
                    if (argTab.length == 2) {
                        argVal = argTab[1]; // wartość argumentu
                    } else {
                        java.lang.String[] argValTab = new java.lang.String[argTab.length - 1];
                        for (int idx=1; idx<argTab.length; idx++) {
                            argValTab[idx-1] = argTab[idx];
                        }
                        argVal = argValTab; // wartość argumentu
                    } 
                    methodArgTab[t][a] = new TLocArgDesc(argClass, argVal);
                }
            }
            
            // classPathItems
            classPathItemTab[t] = parseParamAsTab(confTable.get(prefix+":Classpath"));
            classPathTab[t] = new java.net.URL[classPathItemTab[t].length];
            for (int i=0; i<classPathItemTab[t].length; i++) {
                String sUrl = classPathItemTab[t][i];
                // Plain paths get a file: prefix, so 'lib/a.jar' becomes 'file:lib/a.jar'.
                if (!sUrl.startsWith("file:")) {
                    sUrl = "file:" + sUrl;
                }
                try {
                    java.net.URL oUrl = new java.net.URL(sUrl);
                    // Each entry is wrapped as 'jar:file:lib/a.jar!/' so the loader reads it as an
                    // archive.
                    java.net.URL jarUrl = new java.net.URL(oUrl,"jar:"+oUrl+"!/");
                    classPathTab[t][i] = jarUrl;
                } catch (java.net.MalformedURLException e) {
                	throw new DynaVerCheckException("Niewłaściwa specyfikacja url: " + sUrl, e);
                }
            }

        }      
    
        // start obiektów sterowanych konfigiguracją klasy

        java.net.URLClassLoader urlclassloader;        
        Class       classprocess;
        for (int t=0; t<taskNum; t++) {

            // An empty Class together with Method 'jar' (any case) runs the first Classpath entry
            // as an executable jar. The task arguments go to that jar's main, and the other
            // classpath entries are not used.
            if (classNameTab[t].length() == 0 && classMethodTab[t].equalsIgnoreCase("jar")) { // jar
                java.lang.Object[] argTab = new java.lang.Object[methodArgTab[t].length];
                for (int a=0; a<methodArgTab[t].length; a++) {
                    argTab[a] = methodArgTab[t][a].getArgVal();
                }
                startJar(classPathItemTab[t][0], argTab);

            } else {
                // Each class task gets its own loader, so classes under the isolated prefix are
                // loaded separately for every task.
                urlclassloader = getURLClassLoader( classPathTab[t] ); // tworzy url class loader
                classprocess = null;
                try {
                    classprocess = urlclassloader.loadClass( classNameTab[t] ); // wczytywanie klasy
                } catch (ClassNotFoundException e) {    
                    // Diagnostics are printed before the exception is rethrown, and the remaining
                    // tasks do not start.
                    for (int i=0; i<classPathItemTab[t].length; i++) {
                        System.out.println(classPathItemTab[t][i]);
                    }
                    System.out.println(classNameTab[t]);
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                    throw e;
                } catch (IllegalArgumentException e) {       
                    for (int i=0; i<classPathItemTab[t].length; i++) {
                        System.out.println(classPathItemTab[t][i]);
                    }
                    System.out.println(classNameTab[t]);
                    e.printStackTrace();
                    System.out.println(e.getMessage());  
                    throw e;
                }
                
                // getMethod finds only public methods whose parameter types match the declared
                // argument types exactly.
                Class[] classArg = new Class[methodArgTab[t].length];
                for (int a = 0; a<methodArgTab[t].length; a++) {
                    classArg[a] = methodArgTab[t][a].getArgClass();
                }
                java.lang.reflect.Method method = null;
                try {
                    method = classprocess.getMethod(classMethodTab[t], classArg);
                } catch (NoSuchMethodException e) {
                    for (int i=0; i<classPathItemTab[t].length; i++) {
                        System.out.println(classPathItemTab[t][i]);
                    }
                    System.out.println(classNameTab[t]);
                    System.out.println(classMethodTab[t]);
                    java.lang.reflect.Method[] methodTab = classprocess.getMethods();
                    System.out.println("MethodsAvailable");
                    for (int i=0; i<methodTab.length; i++) {
                        System.out.println(methodTab[i].getName());
                    }                  
                    e.printStackTrace();
                    throw e;
                }

                java.lang.Object[] argTab = new java.lang.Object[methodArgTab[t].length];
                for (int a=0; a<methodArgTab[t].length; a++) {
                    argTab[a] = methodArgTab[t][a].getArgVal();
                }

                // The target is null, so the method must be static. Its result is cast to Boolean,
                // so it must return boolean, Boolean or void. An exception from the method arrives
                // wrapped in InvocationTargetException and stops the later tasks.
                Boolean result = (Boolean) method.invoke(null, argTab);
            }
        }


    }
    
    /**
     * Uruchomienie jar
     */
    private void startJar(String classpath, java.lang.Object[] argTab) throws Exception {
        java.net.URL urlClasspath = null;
        String prefix = "file:";
        
        // A jar path without a scheme gets a file: prefix.
        try { // stworzenie odpowiednio sformatowanej ściezki url do uruchomienia jar
            if (!classpath.startsWith(prefix)) {
                classpath = prefix + classpath;
            }
            urlClasspath = new java.net.URL(classpath);
        } catch (java.net.MalformedURLException ex) {
            throw ex;
        }
        // This loader is used only to read the manifest. Classes are loaded through the second
        // loader built below.
        TLocJarClassLoader jarclassloader = new TLocJarClassLoader(urlClasspath); // tworzenie pomocniczego loadera potrzebnego w celu odczytania manifestu za pomoca urlClasspath        
        
        java.lang.reflect.Method method = null;
        try {
            String mainClassName = jarclassloader.getMainClassName(); // odczytanie mainclass w manifescie
            // The manifest must contain Main-Class; otherwise the failure is rethrown as a plain
            // Exception. Class-Path is split on single spaces and placed after the jar itself, e.g.
            // 'lib/a.jar lib/b.jar' gives [jar, file:lib/a.jar, file:lib/b.jar]; without it only
            // the jar is used.
            String classPath = jarclassloader.getClassPath();
            String[] classPathItems = classPath == null ? new String[0] : classPath.split("[ ]"); // odczytanie ścieżek classpath z manifestu
            java.net.URL[] urls = new java.net.URL[classPathItems.length+1];
            urls[0] = urlClasspath;
            for (int i=0; i<classPathItems.length; i++) {
                String spath = classPathItems[i];
                if (!spath.startsWith(prefix)) {
                    spath = prefix + spath;
                }
                urls[i+1] = new java.net.URL(spath);
            }
            
            // utworzenie class loadera z uwzględnieniem ścieżek w manifescie
            TLocClassLoader classLoader = new TLocClassLoader(urls);
            Class mainclass = classLoader.loadClass(mainClassName); // załadowanie mainclass

            // wyodrębnienie odpowiedniej metody z mainclass 
            Class[] classArg = new Class[argTab.length];
            for (int a = 0; a<argTab.length; a++) {
                // Parameter types come from the runtime classes of the values, so a single
                // String[] argument finds main(String[]).
                classArg[a] = argTab[a].getClass();
            }
            method = mainclass.getMethod("main", classArg);
            
        } catch (Throwable e) {
            e.printStackTrace();
            throw new Exception(e.getMessage(), e);
        }     
        
        // wyniesione poza blok try catch aby exception nie był przechwycony
        method.invoke(null, argTab); // uruchomienie metody obiektu za pomocą podanych argumentów
        
    }
    
    
    
    /**
     * Stworzenie class loadera na podstawaie tablicy ściezek url.
     *
     * @return urlClassLoader
     */
    private static java.net.URLClassLoader getURLClassLoader(java.net.URL[] urls) {
        // A new loader is created on every call and is never closed here.
        java.net.URLClassLoader urlclassloader = new TLocClassLoader(urls);
        return urlclassloader;
    }
    
    /**
     * Stworzenie class loadera na podstawaie pojedynczej ściezki url.
     *
     * @return urlClassLoader
     */
    private static java.net.URLClassLoader getURLClassLoader(java.net.URL url) {
        java.net.URLClassLoader urlclassloader = new TLocClassLoader(new java.net.URL[]{url});
        return urlclassloader;
    }
    
    
    
    /**
     * Pairs the declared parameter type, used for method lookup, with the value passed at
     * invocation.
     */
    private class TLocArgDesc {
        private Class argClass;
        private java.lang.Object argValue;
        
        TLocArgDesc(Class argClass, java.lang.Object argValue) {
            this.argClass = argClass;
            this.argValue = argValue;
        }
        
        Class getArgClass() {return argClass;}
        java.lang.Object getArgVal() { return argValue; }
    }
    
    /**
     * Klasa pomocnicza. Klasy z pakietu pl.com.galnolix (poza klientami billbird2 i payup)
     * wczytuje bezpośrednio z własnych ścieżek, z pominięciem loadera nadrzędnego.
     */
    private static class TLocClassLoader extends java.net.URLClassLoader {

        public TLocClassLoader(java.net.URL[] urls) {
            super(urls);
        }

        /**
         * Classes under the first listed package prefix, except the two client packages, are
         * defined from this loader's own URLs without asking the parent; one already defined here is
         * returned again. If such a class is not on these URLs, findClass throws
         * ClassNotFoundException and the parent is not tried.
         */
        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException  {
            Class<?> cls = null;

            if (name.startsWith("pl.com.galnolix") && !name.startsWith("pl.com.galnolix.prepaid.devices.billbird2.client")
                    && !name.startsWith("pl.com.galnolix.prepaid.devices.payup.client")) {
                cls = findLoadedClass(name);
                if (cls == null) {
                    cls = findClass(name);
                }
                if (resolve) {
                    resolveClass(cls);
                }
            } else {
                cls = super.loadClass(name, resolve);
            }
            return cls;
        }
    }
    
    /**
     * Class loader do operowania na jar'ach.
     */
    class TLocJarClassLoader extends java.net.URLClassLoader {

        private java.net.URL jarUrl = null;

        /**
         * Tworzy obiekt URLClassLoader za pomocą podanego parametru jarUrl.
         */
        public TLocJarClassLoader(java.net.URL jarUrl) {
            super(new java.net.URL[] { jarUrl });
            this.jarUrl = jarUrl;
        }

        /**
         * Zwraca nazwę klasy ze wpisu Main-Class w manifeście.
         */
        public String getMainClassName() throws IOException {
            // Builds 'jar:<url>!/' to reach the archive root. Caching is turned off so a replaced
            // jar is read fresh, and the uncached jar is closed here. setDefaultUseCaches also
            // changes the default for later URL connections in this JVM.
            java.net.URL u = new java.net.URL("jar", "", jarUrl + "!/");
            JarURLConnection uc = (JarURLConnection)u.openConnection();
            uc.setDefaultUseCaches(false);
            uc.setUseCaches(false);
            Attributes attr = uc.getMainAttributes();
            uc.getJarFile().close();
            // Returns null when the jar has no manifest or the entry is absent.
            return attr != null ? attr.getValue(Attributes.Name.MAIN_CLASS) : null;
        }
        
        /**
         * Zwraca wartość wpisu Class-Path z manifestu.
         */
        public String getClassPath() throws IOException {
            java.net.URL u = new java.net.URL("jar", "", jarUrl + "!/");
            JarURLConnection uc = (JarURLConnection)u.openConnection();
            uc.setDefaultUseCaches(false);
            uc.setUseCaches(false);
            Attributes attr = uc.getMainAttributes();
            uc.getJarFile().close();
            return attr != null ? attr.getValue(Attributes.Name.CLASS_PATH) : null;
        }

    }
    

    
    
    
}

/*
 * Reads a sectioned text config file into a flat map and then runs the tasks it describes, one
 * after another. The constructor does all the work. loadConfigFile fills the map with keys of the
 * form section:key. A first loop builds each task's class name, method name, argument descriptors
 * and jar URLs. A second loop runs each task, either by starting a jar's manifest main class
 * through startJar or by loading a named class with a fresh TLocClassLoader and invoking one of
 * its static methods reflectively. TLocJarClassLoader only reads the manifest attributes that
 * choose the main class and the extra classpath entries.
 */
package eu.galnolix.verupdate.launcher;

import eu.galnolix.verupdate.dynavercheck.DynaVerCheckException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.jar.Attributes;

/**
 * Ta klasa parsuje plik konfiguracyjny, zapisuje niezbędne zmienne a następnie
 * uruchamia zdefiniowane w nim zadania.
 */
public class JLauncherStartOld {

    /**
     * Clears the map first so that entries from an earlier use never survive. A missing file
     * leaves the map empty, so the constructor's TaskNum lookup gets null and Integer.parseInt
     * throws NumberFormatException.
     */
    private void loadConfigFile(String pFileName, HashMap<String, String> pConfig) {

        pConfig.clear();
        File f = new File(pFileName);

        if (!f.exists()) {
            return;
        }

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(f));

            // Every stored key is prefixed with the current section name. Outside any section the
            // prefix is empty, so a line "A: b" there is stored under ":A" with the value "b".
            String section = "";
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                // Lines are trimmed before this check, so indented comment lines are skipped too.
                if (!line.startsWith("#")) {
                    if (line.startsWith("Section:")) {
                        // A header like "Section: Task0" splits into exactly two parts and sets
                        // the section to "Task0". A header containing a second colon leaves the
                        // previous section unchanged.
                        String[] tmp = line.split(":");
                        if (tmp.length == 2) {
                            section = tmp[1].trim();
                        }
                    } else if (line.startsWith("EndSection")) {
                        section = "";
                    } else if (line.length() > 0) {
                        // Only the first colon separates key from value, so values may contain
                        // colons. Inside section Task0, "Classpath: file:a.jar" stores
                        // "Task0:Classpath" with the value "file:a.jar". Lines without a colon are
                        // ignored, and a repeated key overwrites the earlier value.
                        int pos = line.indexOf(":");
                        if (pos > -1) {
                            String key = line.substring(0, pos).trim();
                            String val = line.substring(pos + 1).trim();
                            pConfig.put(section + ":" + key, val);
                        }
                    }
                }
                line = reader.readLine();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Splits a comma-separated value and trims each part. A blank string yields an empty array
     * rather than one empty element. For example, " java.lang.String , x " gives
     * ["java.lang.String", "x"].
     */
    private String[] parseParamAsTab(String pParam) {
        String[] result = new String[0];
        if (pParam.trim().length() != 0) {
            result = pParam.split(",");
            for (int i = 0; i < result.length; i++) {
                result[i] = result[i].trim();
            }
        }
        return result;
    }

    /**
     * Klasa TLocArgDesc jest wyłącznie wewnętrzną strukturą klasy
     * JLauncherStartOld przechowującą argumenty dla wywoływanych metod.
     */
    private class TLocArgDesc {

        /**
         * The declared class is used to look up the method signature, and locVal is the value
         * passed when invoking it.
         */
        private Class locClass;
        private Object locVal;

        TLocArgDesc(Class pClass, Object pVal) {
            locClass = pClass;
            locVal = pVal;
        }

        Class getArgClass() {
            return locClass;
        }

        Object getArgVal() {
            return locVal;
        }
    }

    /**
     * Wczytuje konfigurację zadań z pliku i uruchamia je kolejno.
     *
     * @param pConfigPath ścieżka do pliku konfiguracyjnego
     * @throws java.lang.Exception
     */
    public JLauncherStartOld(String pConfigPath) throws Exception {
        String filePrefix = "file:";

        HashMap<String, String> locConf = new HashMap<String, String>();

        loadConfigFile(pConfigPath, locConf);

        String tmp;
        // TaskNum decides how many sections, Task0 through Task(n-1), are read. Each section must
        // provide Class, Method, ArgsNum and Classpath, because those values are trimmed or parsed
        // directly.
        int taskNum = Integer.parseInt(locConf.get("Tasks:TaskNum"));
        String[] taskClass = new String[taskNum];
        String[] taskMethod = new String[taskNum];
        TLocArgDesc[][] taskArgsDesc = new TLocArgDesc[taskNum][];
        String[][] taskClasspath = new String[taskNum][];
        URL[][] taskUrl = new URL[taskNum][];

        for (int i = 0; i < taskNum; i++) {
            tmp = "Task" + i;
            //wczytuję parametry klas, metod i ich argumentów
            taskClass[i] = locConf.get(tmp + ":Class").trim();
            taskMethod[i] = locConf.get(tmp + ":Method").trim();
            int taskArgsNum = Integer.parseInt(locConf.get(tmp + ":ArgsNum"));
            taskArgsDesc[i] = new TLocArgDesc[taskArgsNum];
            for (int j = 0; j < taskArgsNum; j++) {
                // Each ArgN value has the form "className, value[, value...]". Two parts give a
                // single String value. More parts give a String array of everything after the
                // class name, so "[Ljava.lang.String;, a, b" yields the class String[] and the
                // value {"a","b"}. An entry with fewer than two parts leaves its descriptor slot
                // null.
                String[] arg = parseParamAsTab(locConf.get(tmp + ":Arg" + Integer.toString(j)));//wczytuję dodatkowe parametry dla wywołania metod
                if (arg.length >= 2) {
                    Class argClass = Class.forName(arg[0]);//klasa
                    Object argVal;//wartość
                    if (arg.length == 2) {
                        argVal = arg[1];
                        taskArgsDesc[i][j] = new TLocArgDesc(argClass, argVal);
                    } else {//tablica String
                        String[] argVal2 = new String[arg.length - 1];
                        for (int k = 1; k < arg.length; k++) {
                            argVal2[k - 1] = arg[k];
                        }
                        argVal = argVal2;
                        taskArgsDesc[i][j] = new TLocArgDesc(argClass, argVal);
                    }
                }
            }

            //wczytuję parametry dotyczące classpath
            taskClasspath[i] = parseParamAsTab(locConf.get(tmp + ":Classpath"));

            //sprawdzam poprawność url
            taskUrl[i] = new URL[taskClasspath[i].length];
            for (int j = 0; j < taskClasspath[i].length; j++) {
                tmp = taskClasspath[i][j];

                // For example, "lib/app.jar" becomes "file:lib/app.jar" and is then wrapped as
                // "jar:file:lib/app.jar!/", which addresses the whole archive.
                if (!tmp.startsWith(filePrefix)) {
                    tmp = filePrefix + tmp;
                }

                try {
                    URL url1 = new URL(tmp);
                    URL url2 = new URL(url1, "jar:" + url1 + "!/");
                    taskUrl[i][j] = url2;
                } catch (MalformedURLException e) {
                    // All tasks are parsed before any task runs, so one malformed URL stops the
                    // run before the first task starts.
                    throw new DynaVerCheckException("Niewłaściwa specyfikacja url: " + tmp, e);
                }
            }
        }

        //Przejrzałem i sprawdziłem poprawność danych, więc teraz je uruchamiam...
        for (int i = 0; i < taskNum; i++) {
            // An empty Class together with Method "jar" (in any letter case) starts the first
            // Classpath entry as an executable jar. The argument values become the parameters of
            // its main method, and later classpath entries are not passed on.
            if (taskClass[i].length() == 0 && taskMethod[i].equalsIgnoreCase("jar")) {
                Object[] args = new Object[taskArgsDesc[i].length];
                for (int j = 0; j < taskArgsDesc[i].length; j++) {
                    args[j] = taskArgsDesc[i][j].getArgVal();
                }

                startJar(taskClasspath[i][0], args);
            } else {
                //Ładuję klasę z danego jar
                Class taskLauncher;
                // Each task gets a new loader, so classes loaded for one task are not shared with
                // the others.
                URLClassLoader lc = getURLClassLoader(taskUrl[i]);
                taskLauncher = null;

                // On a loading error, the classpath entries and class name are printed for
                // diagnosis and the exception is rethrown. This ends the constructor, so the
                // remaining tasks do not run.
                try {
                    taskLauncher = lc.loadClass(taskClass[i]);
                } catch (ClassNotFoundException e) {
                    for (int j = 0; j < taskClasspath[i].length; j++) {
                        System.out.println(taskClasspath[i][j]);
                    }
                    System.out.println(taskClass[i]);
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                    throw e;
                } catch (IllegalArgumentException e) {
                    for (int j = 0; j < taskClasspath[i].length; j++) {
                        System.out.println(taskClasspath[i][j]);
                    }
                    System.out.println(taskClass[i]);
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                    throw e;
                }

                Method m;
                Class[] argsClass = new Class[taskArgsDesc[i].length];
                for (int j = 0; j < taskArgsDesc[i].length; j++) {
                    argsClass[j] = taskArgsDesc[i][j].getArgClass();
                }
                m = null;
                try {
                    // getMethod matches public methods by exact parameter types, so the declared
                    // argument classes must equal the target's signature. When no method matches,
                    // the names of all public methods are printed before the exception is
                    // rethrown.
                    m = taskLauncher.getMethod(taskMethod[i], argsClass);
                } catch (NoSuchMethodException e) {
                    for (int j = 0; j < taskClasspath[i].length; j++) {
                        System.out.println(taskClasspath[i][j]);
                    }
                    System.out.println(taskClass[i]);
                    System.out.println(taskMethod[i]);
                    Method methods[] = taskLauncher.getMethods();
                    System.out.println("MethodsAvailable");
                    for (int j = 0; j < methods.length; j++) {
                        System.out.println(methods[j].getName());
                    }
                    e.printStackTrace();
                    throw e;
                }

                Object[] args = new Object[taskArgsDesc[i].length];

                for (int j = 0; j < taskArgsDesc[i].length; j++) {
                    args[j] = taskArgsDesc[i][j].getArgVal();
                }

                // A null target requires the method to be static. The cast requires the return
                // value to be a Boolean or null; any other return type throws ClassCastException.
                Boolean result = (Boolean) m.invoke(null, args);
            }
        }
    }

    /**
     * Metoda startuje Jar-a i przekazuje mu resztę argumentów wywołania.
     *
     * @param pJarFile ścieżka do pliku jar
     * @param pParam tablica parametrów przekazywanych dalej do startowanego
     * jar-a.
     */
    private void startJar(String pJarFile, Object[] pParam) throws Exception {
        TLocJarClassLoader jcl = null;
        URL url = null;
        String filePrefix = "file:";

        try {
            // The same file: prefixing as for classpath entries is applied, but the plain file URL
            // is kept here. A URLClassLoader treats any URL not ending in '/' as a jar file.
            if (!pJarFile.startsWith(filePrefix)) {
                pJarFile = filePrefix + pJarFile;
            }

            url = new URL(pJarFile);
        } catch (MalformedURLException e) {
            throw e;
        }

        jcl = new TLocJarClassLoader(url);
        Method m = null;

        try {
            // Each of these two reads opens the jar manifest separately. A null main class name
            // makes loadClass throw, and that error is wrapped below.
            String mainClassName = jcl.getMainClassName();
            String classpath = jcl.getClassPath();

            // Class-Path entries are split on single spaces. A manifest without Class-Path adds no
            // entries.
            String[] classPathItems = classpath == null ? new String[0] : classpath.split("[ ]");
            // Slot 0 holds the jar itself, so its own classes are searched before its Class-Path
            // entries. For example, a Class-Path of "lib/a.jar lib/b.jar" gives three URLs: the
            // jar, file:lib/a.jar and file:lib/b.jar.
            URL[] urls = new URL[classPathItems.length + 1];
            urls[0] = url;

            for (int i = 0; i < classPathItems.length; i++) {
                String str = classPathItems[i];
                if (!str.startsWith(filePrefix)) {
                    str = filePrefix + str;
                }
                urls[i + 1] = new URL(str);
            }

            TLocClassLoader mainClassLoader = new TLocClassLoader(urls);
            Class mainClass = mainClassLoader.loadClass(mainClassName);

            // Parameter types come from the runtime classes of the values, so a single String[]
            // value finds the usual main(String[]).
            Class[] argsClass = new Class[pParam.length];
            for (int j = 0; j < pParam.length; j++) {
                argsClass[j] = pParam[j].getClass();
            }

            m = mainClass.getMethod("main", argsClass);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new Exception(t.getMessage(), t);
        }

        // This call sits outside the try, so an exception thrown by main reaches the caller
        // wrapped in InvocationTargetException rather than in the generic Exception above.
        m.invoke(null, pParam);
    }

    /**
     * This loader is used both for tasks and for jar main classes. For one package prefix it
     * reverses the usual parent-first lookup order.
     */
    private static class TLocClassLoader extends URLClassLoader {

        public TLocClassLoader(URL[] urls) {
            super(urls);
        }

        /**
         * Klasy z pakietów pl.com.galnolix (poza wyjątkami) są ładowane najpierw
         * z własnych URL-i, pozostałe standardowo przez rodzica.
         */
        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class c = null;
            // Classes under the listed prefix, except the two client packages, come only from this
            // loader's own URLs without asking the parent; one already defined here is returned
            // again. findClass throws ClassNotFoundException if they are absent there. All other
            // classes go to the parent first.
            if ((name.startsWith("pl.com.galnolix")) && (!name.startsWith("pl.com.galnolix.prepaid.devices.billbird2.client")) && (!name.startsWith("pl.com.galnolix.prepaid.devices.payup.client"))) {
                c = findLoadedClass(name);
                if (c == null) {
                    c = findClass(name);
                }
                // Honours the resolve flag the same way the default loadClass does.
                if (resolve) {
                    resolveClass(c);
                }
            } else {
                c = super.loadClass(name, resolve);
            }
            return c;
        }
    }

    /**
     * Builds the per-task loader from the jar:-wrapped URLs. URLClassLoader(URL[]) makes the
     * system class loader its parent.
     */
    private static URLClassLoader getURLClassLoader(URL[] pJars) {
        TLocClassLoader result = new TLocClassLoader(pJars);
        return result;
    }

    /**
     * Single-URL variant that builds the same loader type around one jar.
     */
    private static URLClassLoader getURLClassLoader(URL pJar) {
        URL[] url1 = new URL[1];
        url1[0] = pJar;
        TLocClassLoader result = new TLocClassLoader(url1);
        return result;
    }

    class TLocJarClassLoader extends URLClassLoader {

        /**
         * Holds the plain jar URL. Both methods wrap it as jar:<url>!/ to open the archive's
         * manifest.
         */
        private URL locUrl;

        public TLocJarClassLoader(URL pUrl) {
            super(new URL[]{pUrl});
            locUrl = pUrl;
        }

        /**
         * Metoda zwraca nazwę klasy głównej zdefiniowanej w manifest.mf
         * włączonego do JAR
         *
         * @return nazwa klasy głównej albo <code>null</code>
         */
        public String getMainClassName() throws IOException {
            String mainClassName = null;
            // Disabling caches makes a jar replaced on disk be reread. setDefaultUseCaches also
            // changes the default for all later URLConnections, and the uncached jar is closed here.
            // The method returns null when there is no manifest or no Main-Class.
            URL u = new URL("jar", "", locUrl + "!/");
            JarURLConnection uc = (JarURLConnection) u.openConnection();
            uc.setDefaultUseCaches(false);
            uc.setUseCaches(false);
            Attributes attr = uc.getMainAttributes();
            uc.getJarFile().close();
            mainClassName = attr != null ? attr.getValue(Attributes.Name.MAIN_CLASS) : null;
            return mainClassName;
        }

        /**
         * Uses the same steps as getMainClassName but returns the Class-Path attribute, a
         * space-separated list. It returns null when there is no manifest or no Class-Path.
         */
        public String getClassPath() throws IOException {
            String classPath = null;
            URL u = new URL("jar", "", locUrl + "!/");
            JarURLConnection uc = (JarURLConnection) u.openConnection();
            uc.setDefaultUseCaches(false);
            uc.setUseCaches(false);
            Attributes attr = uc.getMainAttributes();
            uc.getJarFile().close();
            classPath = attr != null ? attr.getValue(Attributes.Name.CLASS_PATH) : null;
            return classPath;
        }
    }
}

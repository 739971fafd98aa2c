/*
 * Builds URLClassLoader instances over jar files kept in a "classes" directory, or else
 * "classes_dbg", under a root that BG_TUtils.CalcRoot derives from a class name. One method takes
 * an explicit semicolon-separated jar list. The other takes a regular expression, which a private
 * FilenameFilter applies to the directory listing. Both return null when the root or the directory
 * cannot be found.
 */
package com.dorviza.utl.cloader;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EG_TClassLoaderFac {

    /**
     * The private constructor on an abstract class leaves only the static factory methods usable.
     */
    private EG_TClassLoaderFac() {
    }

    public static ClassLoader MakeClassLoaderForList(String pClass, String pJarList, ClassLoader pParent) throws Exception {
        // Create class loader

        ClassLoader result = null;
        File lDir;

        String lRoot = BG_TUtils.CalcRoot(pClass);
        if (lRoot != null) {
            lDir = new File(lRoot, "classes");
            // "classes_dbg" is tried only when "classes" is missing; if neither exists, the else
            // branch below prints the "classes_dbg" path.
            if (!lDir.exists()) {
                lDir = new File(lRoot, "classes_dbg");
            }
            if (lDir.exists()) {
                // Names are resolved relative to the chosen directory and are not checked for
                // existence; String.split drops trailing empty entries, so "a.jar;b.jar;" yields
                // two URLs.
                String[] lJars = pJarList.split(";");
                URL[] lJWCL = new URL[lJars.length];

                for (int i = 0; i < lJars.length; i++) {
                    lJWCL[i] = new File(lDir, lJars[i]).toURL();
                }
                // With no parent given, the one-argument URLClassLoader constructor delegates to
                // the system class loader.
                if (pParent == null) {
                    result = new URLClassLoader(lJWCL);
                } else {
                    result = new URLClassLoader(lJWCL, pParent);
                }
            } else {
                System.out.println((EG_TClassLoaderFac.class).getSimpleName() + ":dir not found:" + lDir);
            }
        } else {
            System.out.println((EG_TClassLoaderFac.class).getSimpleName() + ":root:not found");
        }
        return result;
    }

    public static ClassLoader MakeClassLoaderForPattern(String pClass, String pJarMaskPat, ClassLoader pParent) throws Exception {
        // Create class loader

        ClassLoader result = null;
        File lDir;

        String lRoot = BG_TUtils.CalcRoot(pClass);
        if (lRoot != null) {
            lDir = new File(lRoot, "classes");
            if (!lDir.exists()) {
                lDir = new File(lRoot, "classes_dbg");
            }
            if (lDir.exists()) {
                // Unlike the list variant, this method returns null without printing anything when
                // something fails. listFiles returns null on an I/O error, and when no file
                // matches, the loader gets an empty URL array.
                File[] lJars = ListFiles(lDir, pJarMaskPat);
                if (lJars != null) {
                    URL[] lJWCL = new URL[lJars.length];

                    for (int i = 0; i < lJars.length; i++) {
                        lJWCL[i] = lJars[i].toURL();
                    }
                    if (pParent == null) {
                        result = new URLClassLoader(lJWCL);
                    } else {
                        result = new URLClassLoader(lJWCL, pParent);
                    }
                }
            }
        }
        return result;
    }

    private static File[] ListFiles(File pDir, String pFileNamePattern) {
        File[] lFZ = null;
        lFZ = pDir.listFiles(new TFNFilter(pFileNamePattern));
        return lFZ;
    }


    /**
     * Matches whole file names with Matcher.matches, so "lib.*\\.jar" accepts "lib-a.jar" but not
     * "xlib.jar". One Matcher is created on first use and reset for each later name, so an
     * instance serves one listing at a time.
     */
    private static class TFNFilter implements FilenameFilter {

        private Pattern iPat;
        private Matcher iMat = null;

        TFNFilter(String pFileNamePattern) {
            iPat = Pattern.compile(pFileNamePattern);
        }

        @Override
        public boolean accept(File pDir, String pFn) {
            if (iMat == null) {
                iMat = iPat.matcher(pFn);
            } else {
                iMat.reset(pFn);
            }
            return iMat.matches();
        }
    }

}

package com.dorviza.utl.pluginclassloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * ClassLoader that chooses between using parent ClassLoader
 * or child ClassLoader based on a list of interface class names
 * that must be loaded by parent ClassLoader
 */
public class PluginClassLoader extends URLClassLoader {
   /**
    * Exact class names, compared case-sensitively, that use normal parent-first delegation; every
    * other name takes the extension-loader-then-own-URLs path below.
    */
   private String[]  iPluginInterfaceNames = null;

   /**
    * Constructor
    *
    * @param urls list of URLs for resolving classes and resources
    * @param parent parent ClassLoader
    * @param argPluginInterfaceNames list of of interface class names
    *        that must be resolved via parent ClassLoader
    */
   public PluginClassLoader(URL[] urls, ClassLoader parent, String[] argPluginInterfaceNames) {
      super(urls, parent);
      iPluginInterfaceNames = argPluginInterfaceNames;
   }

   /**
    * loadClass implementation
    *
    * @param className name of class to load
    * @param resolve flag that tells whether to resolve class or not
    *
    * @return instance of Class
    *
    * @throws ClassNotFoundException raised when class cannot be loaded
    */
   protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
      Class aReturn = null;
      boolean isPluginInterface = false;

      /*
       * Determine if this is a Plugin Interface
       */
      for (String pluginInterfaceName : iPluginInterfaceNames) {
         if (className.equals(pluginInterfaceName)) {
            isPluginInterface = true;
            break;
         }
      }

      // Interfaces come from the parent so host and plugin share one Class object; a copy defined
      // here would be a distinct type and casts across the boundary would fail.
      if (isPluginInterface) {
         aReturn = super.loadClass(className, resolve);
      } else {
         try {
        /*
         * Resolve via the Extension ClassLoader first.
         */
            ClassLoader aLoader = getClass().getClassLoader();

            // From Java 9 on no loader has that name; the platform loader, whose parent is the
            // bootstrap (null), takes its place.
            while (aLoader.getParent() != null && !"sun.misc.Launcher$ExtClassLoader".equals(aLoader.getClass().getName())) {
               aLoader = aLoader.getParent();
            }

            aReturn = aLoader.loadClass(className);
         } catch (ClassNotFoundException e) {
            // Classes the extension loader lacks are defined from this loader's own URLs without
            // asking the parent, so plugin copies take precedence over host ones.
            aReturn = findLoadedClass(className);
            if (aReturn == null) {
               aReturn = super.findClass(className);
            }

            if (aReturn == null) {
               throw new ClassNotFoundException();
            }
         }
      }

      return (aReturn);
   }
}

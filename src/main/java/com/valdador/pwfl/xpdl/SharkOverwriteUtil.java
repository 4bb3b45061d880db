/*
 * Rewrites three workflow-engine classes at runtime with Javassist and defines the changed classes
 * in the running JVM. Each method adds the given class's location to the shared default ClassPool,
 * fetches the target class by name, patches one method or constructor, then calls toClass. Because
 * toClass defines a new class, each call has to come before anything loads that engine class. The
 * SharkUtilities patch casts the engine's XML interface to PlusworkflowXmlInterface, so it depends
 * on the init patch having put that type in place.
 */
package com.valdador.pwfl.xpdl;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;

public class SharkOverwriteUtil {

    public static void overwriteSharkEngineManagerInit(Class<?> classPathClass) throws NotFoundException, CannotCompileException {
        ClassPool classPool = ClassPool.getDefault();
        ClassClassPath classPath = new ClassClassPath(classPathClass);
        // Without this path the pool may not see the engine classes when they sit in another class
        // loader's jar, such as in a servlet container.
        classPool.insertClassPath(classPath);
        CtClass sharkEngineManagerClass = classPool.get("org.enhydra.shark.SharkEngineManager");
        // Find method by name.
        CtMethod initMethod = sharkEngineManagerClass.getDeclaredMethod("init");
        //Insert code at the end of the method
        initMethod.insertAfter("xmlInterface = new " + PlusworkflowXmlInterface.class.getName() + "();");
        // Once defined, the class cannot be patched again in the same loader, so calling this
        // method twice fails.
        sharkEngineManagerClass.toClass();
    }

    public static void overwriteXmlInterfaceConstructor(Class<?> classPathClass) throws NotFoundException, CannotCompileException {
        ClassPool classPool = ClassPool.getDefault();
        ClassClassPath classPath = new ClassClassPath(classPathClass);
        classPool.insertClassPath(classPath);
        CtClass xmlInterfaceClass = classPool.get("org.enhydra.shark.xpdl.XMLInterfaceForJDK13");
        // Only the first constructor Javassist returns is patched; any other constructors keep
        // their original validation setting.
        CtConstructor constructor = xmlInterfaceClass.getConstructors()[0];
        // insertAfter runs after the original body, so this assignment overrides whatever the
        // constructor set.
        constructor.insertAfter("this.isValidationON = false;");
        xmlInterfaceClass.toClass();
    }

    public static void overwriteSharkUtilities (Class<?> classPathClass) throws NotFoundException, CannotCompileException {
        ClassPool classPool = ClassPool.getDefault();
        ClassClassPath classPath = new ClassClassPath(classPathClass);
        classPool.insertClassPath(classPath);
        // $1 is Javassist syntax for the method's first parameter, which is passed straight to
        // synchronizePackages.
        String synchronizeXpdlCacheMethodContent = "return ((com.valdador.pwfl.xpdl.PlusworkflowXmlInterface)org.enhydra.shark.SharkEngineManager.getInstance().getXMLInterface()).synchronizePackages($1);";
        CtClass sharkUtilitiesClass = classPool.get("org.enhydra.shark.SharkUtilities");
        CtMethod synchronizeXpdlCacheMethod = sharkUtilitiesClass.getDeclaredMethod("synchronizeXPDLCache");
        // setBody discards the original body entirely; the cast throws ClassCastException if the
        // engine holds any other XML interface type.
        synchronizeXpdlCacheMethod.setBody(synchronizeXpdlCacheMethodContent);
        sharkUtilitiesClass.toClass();
    }

}

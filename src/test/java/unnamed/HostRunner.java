package unnamed;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator's MIDlet class loader, as the host loads the game: the
 * game's classes and the test share one copy of them, and resources come from the MIDlet's path.
 */
public class HostRunner extends BlockJUnit4ClassRunner {

    public HostRunner(Class<?> type) throws Exception {
        super(load(type));
    }

    private static Class<?> load(Class<?> type) throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(HostRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.")
                        || name.startsWith("org.microemu.") || super.classLoadByParent(name);
            }
        };
        loader.configure(new MIDletClassLoaderConfig(), true);
        loader.addClassURL("org.raldedex.Midlet");
        loader.addClassURL(type.getName());
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(type.getName());
    }
}

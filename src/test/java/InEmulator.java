import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator, headless: the emulator starts the MIDlet
 * LegoBreaker once with the Motorola device and the descriptor, and each test class is
 * loaded by the MIDlet's class loader, like the game's classes, so the game finds its files.
 */
public final class InEmulator extends BlockJUnit4ClassRunner {

    private static MIDletClassLoader loader = null;

    /** JUnit's classes that the runner and the tests must share. */
    private static final String[] SHARED = { "org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.AfterClass",
            "org.junit.BeforeClass", "org.junit.After", "org.junit.runner.RunWith", "org.junit.FixMethodOrder",
            "org.junit.runners.MethodSorters" };

    public InEmulator(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    /**
     * Synchronized and guarded by loader, so the emulator starts once however many test classes
     * run.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            if (loader == null) {
                Headless.main(new String[] { "--device", "org/microemu/device/default/motorola.xml",
                        "--appclassloader", "delegating", "--appclasspath", "target/classes", "--propertiesjad", "LegoBreaker.jad", "LegoBreaker" });
                loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
                // Test classes load through the MIDlet's loader, alongside the game's classes.
                loader.addURL(new File("target/test-classes").toURI().toURL());
                // These skip preprocessing so the tests use the same annotation classes as the
                // runner, since JUnit finds annotations by class.
                for (int i = 0; i < SHARED.length; i++) {
                    loader.disableClassPreporcessing(SHARED[i]);
                }
            }
            // The runner works on this class, not the one JUnit passed in.
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}

// Brings MicroEmulator's 240x320 device up once per JVM with no display, and the MIDlet class loader the game's classes run in.
package unnamed;

import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;

public final class Emulator {

    private static MIDletClassLoader loader;

    private Emulator() {
    }

    /**
     * Starts the device once (Headless.main returns at once; with no MIDlet named it runs
     * MicroEmulator's own launcher) and a MIDlet class loader over the build's classes, as the host
     * loads a MIDlet: the classes it loads find their resources through it.
     */
    public static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--device", "device/device.xml" });
            if (DeviceFactory.getDevice().getDeviceDisplay().getFullWidth() != 240) {
                throw new IllegalStateException("MicroEmulator's 240x320 device did not start");
            }
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.addAppClassPath("target/classes");
            config.addAppClassPath("target/test-classes");
            loader = new MIDletClassLoader(Emulator.class.getClassLoader());
            loader.configure(config, false);
            // what instrumented classes call into, as MicroEmulator sets it up; JUnit's own
            // annotations, which it reads from the test classes; and the bases of the accessors
            // the JDK generates for reflection, which JUnit uses
            String[] shared = { "org.microemu.Injected", "org.microemu.app.util.MIDletThread",
                    "org.microemu.app.util.MIDletTimer", "org.microemu.app.util.MIDletTimerTask", "org.junit.Test",
                    "org.junit.Before", "org.junit.After", "org.junit.BeforeClass", "org.junit.AfterClass",
                    "org.junit.runner.RunWith", "jdk.internal.reflect.MethodAccessorImpl",
                    "jdk.internal.reflect.ConstructorAccessorImpl",
                    "jdk.internal.reflect.SerializationConstructorAccessorImpl" };
            for (int i = 0; i < shared.length; i++) {
                loader.disableClassPreporcessing(shared[i]);
            }
            MIDletResourceLoader.classLoader = loader;
        }
        return loader;
    }
}

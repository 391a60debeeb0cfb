// Runs a test class as MicroEmulator runs a MIDlet: loaded, with the game's classes, by its MIDlet class loader.
package unnamed;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

public final class MidletRunner extends BlockJUnit4ClassRunner {

    public MidletRunner(Class<?> test) throws InitializationError {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws InitializationError {
        try {
            return Class.forName(test.getName(), true, Emulator.loader());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}

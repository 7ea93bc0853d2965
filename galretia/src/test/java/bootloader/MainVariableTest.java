package bootloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainVariableTest {

    @Test
    public void applicationFolderOfAUnixPathStaysAbsolute() {
        assertEquals("/opt/galretia/", MainVariable.removeLastFolder("/opt/galretia/bootloader.jar"));
    }

    @Test
    public void windowsDriveLosesTheLeadingSlash() {
        assertEquals("C:/Program Files/Galretia/", MainVariable.removeLastFolder("/C:/Program Files/Galretia/bootloader.jar"));
    }
}

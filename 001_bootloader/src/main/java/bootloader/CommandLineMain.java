package bootloader;

public final class CommandLineMain {

    private static BootLoader bootloader;

    static {
        bootloader = new BootLoader();
    }

    private CommandLineMain() {
    }

    public static void main(String[] args) {
        bootloader.start(MainVariable.getMainJar(), args);
        System.exit(0);
    }

    static int secondaryMain(String[] args) {
        bootloader.secondStart(args);
        return 0;
    }
}

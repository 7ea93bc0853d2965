package bootloader;

public interface BootInterface extends Runnable {

    public void init(String[] args, String applicationDirectory, String updateDirectory);

    public void secondStart(String[] args);

    public boolean isRunning();

    public boolean needUpdate();

    public void cleanUp();
}

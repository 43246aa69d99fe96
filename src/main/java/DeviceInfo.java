import javax.microedition.lcdui.Display;

/**
 * Keeps the display the MIDlet runs on.
 */
public final class DeviceInfo {
    private Display display;

    public DeviceInfo(Display display) {
        this.display = display;
    }
}

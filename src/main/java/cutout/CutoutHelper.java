package cutout;

public class CutoutHelper {
    /**
     * The restart delay in milliseconds; no adjustment rule is known, so it is kept as given.
     */
    public static int adjustDelay(int delay) {
        return delay;
    }
}

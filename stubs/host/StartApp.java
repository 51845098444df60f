package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users would (README, "Start"): the launcher activity under Robolectric,
 * then the steps given in -Dsteps, separated by ';':
 *   tap:ID | tap-text:TEXT | menu:ID | type:ID=TEXT | back | allow | restart | push:KEY=VALUE,KEY=VALUE
 *   | wait:MILLIS | png:FILE
 * After each step it prints the texts on the screen; at the end it writes -Dpng (screen.png).
 * -Dgrant=PERMISSION,.. grants those permissions before the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        String grant = System.getProperty("grant", "");
        Host host = Host.start(grant.isEmpty() ? new String[0] : grant.split(","));
        show(host, "start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            String[] verb = step.trim().split(":", 2);
            String arg = verb.length > 1 ? verb[1] : "";
            switch (verb[0]) {
                case "tap": host.tap(arg); break;
                case "tap-text": host.tapText(arg); break;
                case "menu": host.menu(arg); break;
                case "allow": host.allow(); break;
                case "restart": host.restart(); break;
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "back": host.back(); break;
                case "push": {
                    android.os.Bundle data = new android.os.Bundle();
                    for (String pair : arg.split(",")) {
                        data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                    host.push(data);
                    break;
                }
                case "wait": host.waitFor(Long.parseLong(arg)); break;
                case "png": host.png(arg); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            show(host, step);
        }
        host.png(System.getProperty("png", "screen.png"));
        host.stop();
    }

    private static void show(Host host, String step) {
        System.out.println("== " + step + " -> " + host.top().getClass().getSimpleName());
        for (String text : host.texts(true)) {
            System.out.println("   " + text);
        }
    }
}

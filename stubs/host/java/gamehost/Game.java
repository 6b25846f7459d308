// Stand-in for the game's native library (the Qt/C++ host): the shadows beside this file take the project's
// native methods and record each call here, by name and arguments, for tests and the start example.
package gamehost;

import com.obvovel.adsystem.AdSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Game {
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    static volatile AdSystem adSystem;

    static void record(String call, Object... args) {
        StringBuilder line = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; ++i) {
            line.append(i > 0 ? ", " : "").append(args[i]);
        }
        RECEIVED.add(line.append(')').toString());
    }

    /** The AdSystem that the app handed to the game. */
    public static AdSystem adSystem() {
        return adSystem;
    }
}

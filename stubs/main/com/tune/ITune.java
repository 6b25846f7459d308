// Stand-in for the Tune attribution SDK (see Tune).
package com.tune;

public interface ITune {
    void measureEvent(String eventName);

    void measureEvent(TuneEvent event);
}

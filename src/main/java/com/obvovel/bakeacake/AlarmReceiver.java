/*
 * A concrete subclass, since the abstract AlarmReceiverBase cannot be instantiated; all its
 * behavior is inherited.
 */
package com.obvovel.bakeacake;

import com.meltevel.AlarmReceiverBase;

public class AlarmReceiver extends AlarmReceiverBase {
}

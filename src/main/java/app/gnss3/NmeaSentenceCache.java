/*
 * Keeps the latest GGA and RMC NMEA sentences and the time of the GGA one, ignoring empty
 * sentences.
 */
package app.gnss3;

import app.executor.StringUtils;
import app.location2.NmeaListener;

public final class NmeaSentenceCache implements NmeaListener {
    public long ggaTime;
    public String lastGga;
    public String lastRmc;

    @Override
    public void onNmeaReceived(long time, String sentence) {
        if (StringUtils.isEmpty(sentence)) {
            return;
        }
        if (sentence.contains("GGA")) {
            lastGga = sentence;
            ggaTime = time;
        }
        // A sentence containing both tags updates both fields.
        if (sentence.contains("RMC")) {
            lastRmc = sentence;
        }
    }
}

package app.gnss;

/* Emulators report no satellite status: the source is ready as soon as it starts. */
public class GnssStatusCallbackFused implements GnssSource {

    private final GnssCallback callback;

    public GnssStatusCallbackFused(GnssCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        callback.onFirstFix();
    }

    @Override
    public void stop() {
    }
}

// Stand-in for outside code that can't be had: the global settings of the FastTube HTTP client.
package cn.egame.terminal.net.core;

/** FastTube's settings; debugable makes FastTube log each request and its HTTP status. */
public final class TubeConfig {
    private final boolean debugable;

    private TubeConfig(boolean debugable) {
        this.debugable = debugable;
    }

    public boolean isDebugable() {
        return debugable;
    }

    /** Builds a TubeConfig. */
    public static final class Builder {
        private boolean debugable;

        public Builder setDebugable(boolean debugable) {
            this.debugable = debugable;
            return this;
        }

        public TubeConfig create() {
            return new TubeConfig(debugable);
        }
    }
}

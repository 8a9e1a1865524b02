// Stand-in for the container host: the platform HTTP client, absent from the Android SDK the bundle builds against.
package android.net.http;

public final class AndroidHttpClient {
    /**
     * Empty here; the platform client's close shuts down its connection manager.
     */
    public void close() {
    }
}

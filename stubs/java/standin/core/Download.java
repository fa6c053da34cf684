package standin.core;

import com.cydalor.torrofen.AxEvents;
import com.cydalor.torrofen.events.TR143Events;
import com.cydalor.torrofen.tr143.TR143Diagnostic;
import com.cydalor.torrofen.type.TR69Event;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Stand-in for the core's TR-143 download diagnostic: downloads DownloadURL for real, measures
 * it, reports it to the TR143Events, writes the results and queues DIAGNOSTICS COMPLETE.
 */
final class Download {
    private static final String UNKNOWN_TIME = "0001-01-01T00:00:00Z";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private Download() {
    }

    /**
     * @param object the diagnostic object, "Device.IP.Diagnostics.DownloadDiagnostics."
     */
    static void run(String object, AxEvents events) {
        TR143Events callbacks = events != null ? events.getTR143Events() : null;
        if (callbacks != null) {
            try {
                callbacks.onBegin(new TR143Diagnostic(object, new Properties()));
            } catch (RuntimeException e) {
                Log.error("TR143Events.onBegin failed: " + e);
            }
        }
        Object url = Store.get(object + "DownloadURL");
        Log.info("TR-143 download of " + url);

        String state = "Completed";
        long rom = 0;
        long bom = 0;
        long eom = 0;
        long testBytes = 0;
        long totalBytes = 0;
        HttpURLConnection connection = null;
        try {
            URLConnection c = new URL(String.valueOf(url)).openConnection();
            if (!(c instanceof HttpURLConnection)) {
                throw new MalformedURLException("not an HTTP URL: " + url);
            }
            connection = (HttpURLConnection) c;
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            rom = System.currentTimeMillis();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                state = "Error_TransferFailed";
            } else {
                // In this stub TotalBytesReceived is rebuilt from the header text that
                // HttpURLConnection returns plus the body bytes read. It leaves out the IP and TCP
                // overhead that TR-143 counts as bytes received on the interface between BOMTime
                // and EOMTime, so the figure comes out lower than the traffic the transfer
                // actually carried.
                totalBytes = headerBytes(connection);
                byte[] buffer = new byte[16384];
                try (InputStream in = connection.getInputStream()) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (bom == 0) {
                            bom = System.currentTimeMillis();
                        }
                        testBytes += n;
                    }
                }
                eom = System.currentTimeMillis();
                if (bom == 0) {
                    bom = eom;
                }
                totalBytes += testBytes;
            }
        } catch (UnknownHostException e) {
            state = "Error_CannotResolveHostName";
        } catch (MalformedURLException | ConnectException e) {
            state = "Error_InitConnectionFailed";
        } catch (SocketTimeoutException e) {
            state = "Error_Timeout";
        } catch (IOException | RuntimeException e) {
            state = "Error_TransferFailed";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Properties results = new Properties();
        results.setProperty("DiagnosticsState", state);
        results.setProperty("ROMTime", time(rom));
        results.setProperty("BOMTime", time(bom));
        results.setProperty("EOMTime", time(eom));
        results.setProperty("TestBytesReceived", Long.toString(testBytes));
        results.setProperty("TotalBytesReceived", Long.toString(totalBytes));
        for (String name : results.stringPropertyNames()) {
            Store.put(object + name, Schema.typed(object + name, results.getProperty(name), null));
        }
        Log.info("TR-143 download " + state + ": " + testBytes + " bytes, " + (eom - bom) + " ms");

        if (callbacks != null) {
            try {
                callbacks.onCompleted(new TR143Diagnostic(object, results));
            } catch (RuntimeException e) {
                Log.error("TR143Events.onCompleted failed: " + e);
            }
        }
        Core.queue(TR69Event.DIAGNOSTICS_COMPLETE);
    }

    /**
     * @return the bytes of the status line and headers as received (CRLF line ends)
     */
    private static long headerBytes(HttpURLConnection connection) {
        long bytes = 2;
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            for (String value : e.getValue()) {
                bytes += (e.getKey() != null ? e.getKey().length() + 2 : 0) + value.length() + 2;
            }
        }
        return bytes;
    }

    /**
     * @return e.g. "2024-05-01T10:00:00.123000Z", or the unknown time for 0
     */
    private static String time(long millis) {
        if (millis == 0) {
            return UNKNOWN_TIME;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}

package com.cydalor.client;

import com.cydalor.torrofen.AxSettings;
import com.cydalor.torrofen.TorroFen;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the desktop tests share, as a client of the SDK: a root path of their own, the core's log
 * (System.out) captured, the last core started shut down afterwards.
 */
public abstract class CoreFixture {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File root;
    protected TorroFen fen;
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void captureLog() throws IOException {
        root = tmp.newFolder("root");
        out = System.out;
        final PrintStream console = out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                console.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                log.write(b, off, len);
                console.write(b, off, len);
            }
        }, true));
    }

    @After
    public void shutdownCore() {
        System.setOut(out);
        if (fen != null) {
            try {
                fen.shutdown();
            } catch (Exception ignored) {
                // already shut down by the test
            }
        }
    }

    /** Settings with the empty key, the core found on java.library.path, rooted at dir. */
    protected static AxSettings.Builder<?> settings(File dir) {
        return AxSettings.Builder().withKey("").atDependencyPath("").atRootPath(dir.getAbsolutePath());
    }

    protected TorroFen start(AxSettings.Builder<?> builder) throws Exception {
        return fen = new TorroFen(builder.build());
    }

    protected String log() {
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The log's Inform and Session ended lines since the last call, without their level. */
    protected List<String> sessions() {
        List<String> lines = new ArrayList<>();
        for (String line : log().split("\n")) {
            if (line.startsWith("[info] Inform: ") || line.startsWith("[info] Session ended: ")) {
                lines.add(line.substring("[info] ".length()));
            }
        }
        log.reset();
        return lines;
    }

    /** Writes the ACS stand-in's request file in the root path. */
    protected void requests(String... lines) throws IOException {
        Files.write(new File(root, "acs-requests.txt").toPath(), Arrays.asList(lines));
    }

    protected String responses() throws IOException {
        return new String(Files.readAllBytes(new File(root, "acs-responses.txt").toPath()), StandardCharsets.UTF_8);
    }
}

/*
 * Drives report tests: an instance loads a data file from src/test/resources, opens a form session
 * that prints into an in-memory UTF-8 buffer, and replays JSON step lists against it, while the
 * static script method runs a whole host script into a fresh buffer of its own. Both parse their
 * JSON through one shared mapper that accepts single-quoted strings.
 */
package reporthost;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Test runner: a form session on a report over a data file of src/test/resources, keeping all it printed. */
public final class HostRun {
    private static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    public final FormSession session;

    public HostRun(String dataFile, String formId) {
        // The relative path resolves against the working directory, so the tests must run from the
        // project root.
        DataStore.load(new File("src/test/resources/" + dataFile));
        session = new FormSession(Descriptor.load(formId), new PrintStream(buf, true, UTF_8));
    }

    /** Runs a JSON list of steps (single quotes allowed) and returns all printed so far. */
    public String run(String steps) {
        session.run(parse(steps, List.class));
        // The buffer is never reset, so after two runs that print a and then b, the second returns
        // ab.
        return buf.toString(UTF_8);
    }

    /** Runs a host script (JSON text, data path relative to baseDir) and returns what the host printed. */
    public static String script(String script, File baseDir) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportHost.run(parse(script, Map.class), baseDir, new PrintStream(out, true, UTF_8));
        return out.toString(UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String json, Class<?> type) {
        try {
            return (T) JSON.readValue(json, type);
        } catch (IOException e) {
            // Jackson reports malformed JSON as an IOException, which is rethrown unchecked so run
            // and script declare no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}

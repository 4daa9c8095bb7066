package kd.macc.cad.report.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import reporthost.DataStore;
import reporthost.Descriptor;
import reporthost.FormSession;

/** Runs form steps of a collection check report on src/test/resources/collcheck.json and keeps what was printed. */
final class CollectCheckSession {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final FormSession session;

    CollectCheckSession(String formId) {
        DataStore.load(new File("src/test/resources/collcheck.json"));
        session = new FormSession(Descriptor.load(formId), new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    CollectCheckSession run(String steps) {
        try {
            session.run(new ObjectMapper().readValue(steps.replace('\'', '"'), List.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    CollectCheckSession open(String appId, Map<String, Object> params) {
        session.open(appId, params);
        return this;
    }

    String out() {
        return buf.toString(StandardCharsets.UTF_8);
    }
}

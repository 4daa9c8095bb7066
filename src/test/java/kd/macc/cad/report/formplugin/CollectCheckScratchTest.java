package kd.macc.cad.report.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import reporthost.DataStore;
import reporthost.Descriptor;
import reporthost.FormSession;

class CollectCheckScratchTest {
    @SuppressWarnings("unchecked")
    static String run(String form, String steps) throws Exception {
        DataStore.load(new File("src/test/resources/collcheck.json"));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        FormSession s = new FormSession(Descriptor.load(form), new PrintStream(buf, true, "UTF-8"));
        s.run(new ObjectMapper().readValue(steps, List.class));
        return buf.toString("UTF-8");
    }

    @Test
    void scratch() throws Exception {
        System.out.println(run("CollectNumCheckRptPlugin", System.getProperty("steps14", "[]")));
        System.out.println(run("cad_collectconcheck", System.getProperty("steps15", "[]")));
    }
}

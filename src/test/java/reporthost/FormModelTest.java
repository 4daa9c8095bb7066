package reporthost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportShowParameter;
import org.junit.jupiter.api.Test;

class FormModelTest {
    /** The cascades rest on this: setValue fires propertyChanged once per real change, never between beginInit/endInit. */
    @Test
    void setValueFiresPropertyChangedOutsideInitOnly() {
        DataStore.loadJson("{\"bos_org\": [{\"id\": 1, \"number\": \"O1\"}]}");
        Descriptor.Field org = new Descriptor.Field();
        org.key = "org";
        org.type = "basedata";
        org.entity = "bos_org";
        FormModel model = new FormModel("r", List.of(org), new FormView(new ReportShowParameter(), new LinkedHashMap<>()));
        List<Object> fired = new ArrayList<>();
        model.addListener(e -> fired.add(e.getChangeSet()[0].getNewValue()));
        model.beginInit();
        model.setValue("org", 1L);
        model.endInit();
        model.setValue("org", null);
        model.setValue("org", null);
        model.setValue("org", 1L);
        assertEquals(2, fired.size());
        assertEquals("O1", ((DynamicObject) model.getValue("org")).getString("number"));
    }
}

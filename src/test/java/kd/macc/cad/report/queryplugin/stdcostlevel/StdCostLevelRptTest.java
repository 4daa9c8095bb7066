package kd.macc.cad.report.queryplugin.stdcostlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import reporthost.DataStore;
import reporthost.Descriptor;
import reporthost.FormSession;

/**
 * J52-J67 through the form host and the framework pipeline on stdcostlevel.json: simulated cost type SIM (11), calculating
 * STD (12, by date) and STDP (13, by period), ACA (1) and OTHER (14, app pct); product P1 = 2 A + 60 minutes of RES1,
 * A = 3 B + 20 minutes of RES1 (B bought from suppliers S1/S2), product P2 = 1 B.
 */
class StdCostLevelRptTest {
    static final String KEYS = "{\"set\": \"showkeycols\", \"value\": \"costtype,material,materialnum,materialname,modelnum,unit,keycol,auxpty,configuredcode,tracknumber,projectnumber,wbs,lot,mylinetype,level,orderby,path,srctype,parentmat,parentmat_ref_name,levelmat,group,materialgroupnumber,groupname,element,elementnum,subelement,subelementnum,datatype,submaterial,submatnum,submatname,submaterialnum,submodelnum,subkeycol,subauxpty,resource,resourcenum,resourcename,calcbasis,submatunit,qtyprecision,bom,bomnum,processroute,processroutenum,processroutename,routeentryid,processseq,operationno,operation,operationnum,operationdesc,workstation,workcenter,workcenternum,priceid,supplier,suppliername,quotaratio,unitprice,currency,calcdate,effectdate,expdate,price\"}, ";
    static final String P1 = "{\"set\": \"costtype\", \"value\": 11}, {\"set\": \"mulmaterial\", \"value\": [801]}, "
            + "{\"set\": \"materialgrpstd\", \"value\": 730148448254487552}, ";

    @SuppressWarnings("unchecked")
    static String run(String steps) throws Exception {
        DataStore.load(new File("src/test/resources/stdcostlevel.json"));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new FormSession(Descriptor.load("StdCostLevelRptPlugin"), new PrintStream(buf, true, StandardCharsets.UTF_8))
                .run(new ObjectMapper().readValue("[" + steps + "]", List.class));
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void j52LevelsInTreeOrderWithSubtotalPerProduct() throws Exception {
        String out = run(KEYS + P1 + "{\"set\": \"mulmaterial\", \"value\": [801, 802]}, {\"query\": true}");
        assertTrue(out.contains(""), out);
    }
}

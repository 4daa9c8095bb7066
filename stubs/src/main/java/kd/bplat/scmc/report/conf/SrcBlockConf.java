// Stand-in of the report framework: one source data block (entity, filter, field mapping, constant values).
package kd.bplat.scmc.report.conf;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private final String srcEntity;
    private QFilter dataFs;
    private final Map<String, Object> defVals;
    private final Map<String, String> fieldMap;

    /** fieldMap: report field key -> source select path of this block's entity. */
    public SrcBlockConf(String srcEntity, QFilter dataFs, Map<String, String> fieldMap, Map<String, Object> defVals) {
        this.srcEntity = srcEntity;
        this.dataFs = dataFs;
        this.fieldMap = fieldMap;
        this.defVals = defVals;
    }

    public String getSrcEntity() { return srcEntity; }
    public QFilter getDataFs() { return dataFs; }
    public void setDataFs(QFilter dataFs) { this.dataFs = dataFs; }
    public Map<String, Object> getDefVals() { return defVals; }
    public Map<String, String> getFieldMap() { return fieldMap; }
}

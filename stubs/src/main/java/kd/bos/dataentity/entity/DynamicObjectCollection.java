// Stand-in of the platform's entity collection: a plain list of DynamicObjects.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}

// Stand-in of the platform's filter grid control: the rows the user entered.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.SimpleFilterRow;
import reporthost.FormView;

public class FilterGrid extends Control {
    private final List<SimpleFilterRow> rows = new ArrayList<>();

    public FilterGrid(String key, FormView view) {
        super(key, view);
    }

    public List<SimpleFilterRow> getRows() {
        return rows;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return new FilterCondition();
        }
    }

    public class FilterCondition {
        public List<SimpleFilterRow> getFilterRow() {
            return rows;
        }
    }
}

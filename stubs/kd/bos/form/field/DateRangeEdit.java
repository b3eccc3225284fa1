// Stand-in of the host platform's class kd.bos.form.field.DateRangeEdit: a date range edit, whose
// start and end are two fields of the form, KEY_startdate and KEY_enddate, with the bounds and tips
// a plug-in gives it.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.entity.Tips;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Journal;

public class DateRangeEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        Journal.add("min date " + getKey() + " = " + BaseView.text(minDate));
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        Journal.add("max date " + getKey() + " = " + BaseView.text(maxDate));
    }

    public void addTips(Tips tips) {
        Journal.add("tip " + getKey() + ": " + tips.getContent());
    }
}

// Stand-in of the host platform's class kd.bos.form.field.DateRangeEdit: a date range edit, whose
// start and end are two fields of the form, KEY_startdate and KEY_enddate.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }
}

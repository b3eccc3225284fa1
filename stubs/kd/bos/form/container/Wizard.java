// Stand-in of the host platform's class kd.bos.form.container.Wizard: a steps bar. Its steps are the
// titles the form's metadata lists under "steps" for its key; clicking one (the launcher's "step N")
// tells its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.standin.Journal;
import kd.bos.standin.Metadata;

public class Wizard extends Control {
    private final List<WizardStepsListener> listeners = new ArrayList<>();
    private List<StepsOption> steps;
    private Map<String, Object> currentStep;

    public void addWizardStepsListener(WizardStepsListener listener) {
        listeners.add(listener);
    }

    public List<StepsOption> getStepsOptions() {
        if (steps == null) {
            steps = new ArrayList<>();
            JSONArray titles = Metadata.get(getView().getEntityId()).source.getJSONObject("steps").getJSONArray(getKey());
            for (int i = 0; i < titles.size(); i++) {
                steps.add(new StepsOption(new LocaleString(titles.getString(i))));
            }
        }
        return steps;
    }

    public void setWizardStepsOptions(List<StepsOption> options) {
        steps = options;
    }

    public Map<String, Object> getCurrentStep() {
        return currentStep;
    }

    public void setWizardCurrentStep(Map<String, Object> step) {
        Map<String, Object> before = currentStep;
        currentStep = step;
        if (!step.equals(before)) {
            Journal.add("wizard " + getKey() + " " + getStepsOptions() + " at step " + step.get("currentStep") + " " + step.get("currentStatus"));
        }
    }

    /** A click on step n. */
    public void clickStep(int n) {
        StepEvent e = new StepEvent(this, n);
        for (WizardStepsListener l : new ArrayList<>(listeners)) {
            l.update(e);
        }
    }
}

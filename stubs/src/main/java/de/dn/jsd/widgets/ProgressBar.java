// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

/** Stand-in for the JSD progress bar: a value from 0 to 100. */
public class ProgressBar extends Component {

    public ProgressBar(int value) {
        value(value);
    }

    @Override
    public String tag() {
        return "jsd-progress";
    }

    public ProgressBar value(int value) {
        setAttribute("value", value);
        return this;
    }

    public ProgressBar testId(String testId) {
        setTestId(testId);
        return this;
    }
}

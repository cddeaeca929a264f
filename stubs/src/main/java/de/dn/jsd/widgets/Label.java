// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

/** Stand-in for the JSD label: a line of text. */
public class Label extends Component {

    public Label() {
        this("");
    }

    public Label(String text) {
        text(text);
    }

    @Override
    public String tag() {
        return "jsd-label";
    }

    public Label text(String text) {
        setAttribute("text", text);
        return this;
    }

    public Label variant(String variant) {
        setAttribute("variant", variant);
        return this;
    }

    public Label testId(String testId) {
        setTestId(testId);
        return this;
    }
}

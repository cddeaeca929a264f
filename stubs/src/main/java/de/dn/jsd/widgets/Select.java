// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the JSD select: a choice among entries. */
public class Select extends Component {

    /** One choice: the value it stands for and its label. */
    public record Entry(String value, String label) {
    }

    public Select(String label, Entry... entries) {
        setAttribute("label", label);
        List<String> options = new ArrayList<>();
        for (Entry entry : entries) {
            options.add(entry.value() + "=" + entry.label());
        }
        setAttribute("options", String.join(", ", options));
    }

    @Override
    public String tag() {
        return "jsd-select";
    }

    public String value() {
        return attribute("value", null);
    }

    public Select value(String value) {
        setAttribute("value", value);
        return this;
    }

    public Select testId(String testId) {
        setTestId(testId);
        return this;
    }
}

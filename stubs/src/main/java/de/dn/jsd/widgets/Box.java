// Stand-in for the JSD library (de.dn.jsd), which no registry serves.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

/** Stand-in for the JSD box: lays its children out in a row or a column. */
public class Box extends Component {

    private Box(String direction, Component... children) {
        setAttribute("direction", direction);
        setContent(children);
    }

    public static Box vertical(Component... children) {
        return new Box("vertical", children);
    }

    public static Box horizontal(Component... children) {
        return new Box("horizontal", children);
    }

    @Override
    public String tag() {
        return "jsd-box";
    }

    public Box gap(int pixels) {
        setAttribute("gap", pixels);
        return this;
    }

    public Box padding(int pixels) {
        setAttribute("padding", pixels);
        return this;
    }

    public Box align(String align) {
        setAttribute("align", align);
        return this;
    }

    public Box justify(String justify) {
        setAttribute("justify", justify);
        return this;
    }

    public Box testId(String testId) {
        setTestId(testId);
        return this;
    }

    public Box add(Component child) {
        appendChild(child);
        return this;
    }

    public Box remove(Component child) {
        removeChild(child);
        return this;
    }

    public Box removeAll() {
        removeAllChildren();
        return this;
    }

    public Box setContent(Component... children) {
        removeAllChildren();
        for (Component child : children) {
            appendChild(child);
        }
        return this;
    }
}

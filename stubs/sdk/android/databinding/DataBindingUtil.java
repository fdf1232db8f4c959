// Stand-in for the Android data binding runtime class DataBindingUtil (the android.databinding
// runtime is not served): inflates a layout and binds it through its generated binding class.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

public class DataBindingUtil {

    /** No default component is set. */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    /**
     * Inflates the layout and binds its root through the class named by the root's tag
     * "layout/<name>_0": <package>.databinding.<Name>Binding.bind(View, DataBindingComponent).
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent bindingComponent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        Object tag = view.getTag();
        if (!(tag instanceof String) || !((String) tag).startsWith("layout")) {
            throw new RuntimeException("view tag isn't correct on view:" + tag);
        }
        String name = ((String) tag).substring(((String) tag).indexOf('/') + 1).replaceAll("_\\d+$", "");
        StringBuilder className = new StringBuilder(inflater.getContext().getResources().getResourcePackageName(layoutId))
                .append(".databinding.");
        for (String part : name.split("_")) {
            if (!part.isEmpty()) {
                className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        className.append("Binding");
        try {
            return (T) Class.forName(className.toString())
                    .getMethod("bind", View.class, DataBindingComponent.class)
                    .invoke(null, view, bindingComponent);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

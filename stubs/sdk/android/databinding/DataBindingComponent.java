// Stand-in for the Android data binding runtime interface DataBindingComponent (the
// android.databinding runtime is not served).
package android.databinding;

public interface DataBindingComponent {
}

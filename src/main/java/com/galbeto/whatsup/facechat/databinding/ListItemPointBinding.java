/*
 * Binds the list_item_point layout. The constructor takes the root LinearLayout and two text views
 * out of the inflated tree, using the ids in a static table, and exposes one movie variable. It
 * then tags the root, marks everything dirty and requests a rebind. executeBindings only clears
 * the dirty flags and writes nothing to the views. The static helpers either inflate the layout or
 * wrap an existing view, which must carry the layout's tag.
 */
package com.galbeto.whatsup.facechat.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.movie.Movie;

public class ListItemPointBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The table maps each view id to its slot in the bindings array: txt_point goes to 1 and
        // txt_point_subject to 2. Slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.txt_point, 1);
        sViewsWithIds.put(R.id.txt_point_subject, 2);
    }
    // views
    public final android.widget.TextView txtPoint;
    public final android.widget.TextView txtPointSubject;
    private final android.widget.LinearLayout mboundView0;
    // variables
    private Movie mMovie;
    /**
     * Starting at -1 sets every bit, so the binding reads as pending even before invalidateAll.
     * All access is guarded by synchronizing on this.
     */
    private long mDirtyFlags = -1L;

    public ListItemPointBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // mapBindings walks the root's tree and fills a three-slot array: the root first, then the
        // two ids from the table.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's layout tag is cleared here, and setRootTag then attaches this binding to the
        // root.
        this.mboundView0.setTag(null);
        this.txtPoint = (android.widget.TextView) bindings[1];
        this.txtPointSubject = (android.widget.TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This sets a single flag bit, which keeps hasPendingBindings true until
                // executeBindings clears it.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any non-zero flag counts as a pending binding.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
            // `variableSet` is reassigned in both cases, so the returned value always comes from
            // the switch.
            switch (variableId) {
                // BR.movie is the only variable accepted. Any other id returns false so the caller
                // knows it was not applied.
                case com.galbeto.whatsup.facechat.BR.movie :
                    setMovie((Movie) variable);
                    variableSet= true;
                    break;
                default:
                    variableSet = false;
                    break;
            }
        return variableSet;
    }

    /**
     * The value is stored without setting a dirty flag or requesting a rebind, so this call alone
     * refreshes no view.
     */
    public void setMovie(Movie Movie) {
        this.mMovie = Movie;
    }
    public Movie getMovie() {
        return mMovie;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and cleared under the lock so hasPendingBindings turns false; nothing
        // is bound afterwards.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    public static ListItemPointBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ListItemPointBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil picks the binding class from the inflated layout's tag, and the result
        // is cast to this type.
        return (ListItemPointBinding)android.databinding.DataBindingUtil.<ViewDataBinding>inflate(inflater, com.galbeto.whatsup.facechat.R.layout.list_item_point, root, attachToRoot, bindingComponent);
    }
    public static ListItemPointBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ListItemPointBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // The layout is inflated with no parent and then passed through bind, which checks its
        // tag.
        return bind(inflater.inflate(com.galbeto.whatsup.facechat.R.layout.list_item_point, null, false), bindingComponent);
    }
    public static ListItemPointBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ListItemPointBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // A view inflated from any other layout fails this check and throws, with the actual tag
        // in the message.
        if (!"layout/list_item_point_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ListItemPointBinding(bindingComponent, view);
    }
}

// Stand-in for androidx.databinding (databinding-runtime is not served here): sets an activity's
// content and hands back the binding of that layout. Without a data binding compiler, a layout
// names its binding class in its root view's tag, and the class takes the root view.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        try {
            return (T) Class.forName((String) root.getTag()).getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Throws on an unusable tag; the library returns null for a layout without a binding.
            throw new IllegalArgumentException("Layout " + activity.getResources().getResourceEntryName(layoutId)
                    + " names no binding class in its root tag", e);
        }
    }
}

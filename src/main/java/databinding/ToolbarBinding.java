/*
 * Finds the title, back and option views of a toolbar include under the given root. A screen's
 * binding builds it from the include's root view, so these ids are looked up only inside that
 * toolbar.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.horsesounds.audiobunny.R;

/**
 * The binding of layout toolbar, as the data binding compiler would generate it for the include
 * that a screen's binding holds.
 */
public class ToolbarBinding extends ViewDataBinding {
    public final TextView tvTitle;
    public final ImageView ivBack;
    public final ImageView ivOption;

    public ToolbarBinding(View root) {
        tvTitle = root.findViewById(R.id.tv_title);
        ivBack = root.findViewById(R.id.iv_back);
        ivOption = root.findViewById(R.id.iv_option);
    }
}

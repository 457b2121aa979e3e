/*
 * Looks up the player screen's views once from an inflated root, so code reaches them as fields
 * instead of by id. The toolbar include gets its own binding, built from the view that carries the
 * toolbar id.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.horsesounds.audiobunny.R;

/**
 * The binding of layout activity_play, as the data binding compiler would generate it: the views
 * with ids that the screen uses, found in the inflated layout.
 */
public class PlayActivityBinding extends ViewDataBinding {
    public final ToolbarBinding toolbar;
    public final ImageView ivPlayPause;
    public final ImageView ivSetAs;
    public final ImageView ivTimer;
    public final TextView tvTimer;

    public PlayActivityBinding(View root) {
        // The include's root is handed on, so its title, back and option views are searched for
        // only inside it.
        toolbar = new ToolbarBinding(root.findViewById(R.id.toolbar));
        ivPlayPause = root.findViewById(R.id.iv_play_pause);
        ivSetAs = root.findViewById(R.id.iv_set_as);
        ivTimer = root.findViewById(R.id.iv_timer);
        tvTimer = root.findViewById(R.id.tv_timer);
    }
}

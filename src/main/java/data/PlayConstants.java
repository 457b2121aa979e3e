package data;

import com.horsesounds.audiobunny.R;

/**
 * Per-track art, one entry per audio file in the assets' audio folder, in its listing order.
 */
public class PlayConstants {
    /** The image shown in the song list. */
    public static final int[] IMAGES = {R.drawable.track_image_1, R.drawable.track_image_2, R.drawable.track_image_3};
    /** The background of the player and set-as screens. */
    public static final int[] backgrounds = {R.drawable.track_background_1, R.drawable.track_background_2,
            R.drawable.track_background_3};
}

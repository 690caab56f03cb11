/*
 * Binds the main activity's layout views to typed final fields so callers can reach them without
 * repeated lookups. The inflate methods build the layout from R.layout.activity_main and pass its
 * root to bind. bind looks up each of ten child IDs in turn, and the first one not found stops the
 * search with an exception naming that ID. The root is cast to FrameLayout and is returned by
 * getRoot.
 */
package org.pelrano.upandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.pelrano.upandroid.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Holds the same view that was passed to bind, cast to FrameLayout, so getRoot returns the
     * layout's root view.
     */
    private final FrameLayout rootView;

    /**
     * Every public view field is non-null once the object exists, because bind calls the
     * constructor only after all ten lookups succeed.
     */
    public final ImageView mainBackgroundImage;
    public final LinearLayout godHandTitleContainer;
    public final ImageView godHandTitleLogo;
    public final TextView godHandTitleText;
    public final TextView godHandSubtitleText;
    public final Button btnMenuPlay;
    public final Button btnMenuSettings;
    public final Button btnMenuTelegram;
    public final Button btnMenuQuit;
    public final TextView tvBottomBadge;

    /**
     * The parameters are in alphabetical order by field name, not in field declaration order, so a
     * positional call must follow this list. bind is the only caller of this private constructor.
     */
    private ActivityMainBinding(FrameLayout rootView,
                                Button btnMenuPlay,
                                Button btnMenuQuit,
                                Button btnMenuSettings,
                                Button btnMenuTelegram,
                                TextView godHandSubtitleText,
                                LinearLayout godHandTitleContainer,
                                ImageView godHandTitleLogo,
                                TextView godHandTitleText,
                                ImageView mainBackgroundImage,
                                TextView tvBottomBadge) {
        this.rootView = rootView;
        this.mainBackgroundImage = mainBackgroundImage;
        this.godHandTitleContainer = godHandTitleContainer;
        this.godHandTitleLogo = godHandTitleLogo;
        this.godHandTitleText = godHandTitleText;
        this.godHandSubtitleText = godHandSubtitleText;
        this.btnMenuPlay = btnMenuPlay;
        this.btnMenuSettings = btnMenuSettings;
        this.btnMenuTelegram = btnMenuTelegram;
        this.btnMenuQuit = btnMenuQuit;
        this.tvBottomBadge = tvBottomBadge;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and no attach, so the inflated root is returned on its own and its
     * layout params are not resolved against any parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent,
                                              boolean attachToParent) {
        // Always inflates with attach set to false and adds the view by hand afterwards, so root
        // is the layout's own root view and not the parent that inflate returns when attaching. If
        // attachToParent is true and parent is null, addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id always holds the ID currently being checked, so after a failed lookup it still names
        // the missing view for the exception. For example, if btn_menu_play is found but
        // btn_menu_quit is not, the nesting falls through with id equal to R.id.btn_menu_quit.
        int id = R.id.btn_menu_play;
        // Each cast assumes the layout declares the view with this type; a different type throws
        // ClassCastException here rather than returning null.
        Button btnMenuPlay = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnMenuPlay != null) {
            id = R.id.btn_menu_quit;
            Button btnMenuQuit = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnMenuQuit != null) {
                id = R.id.btn_menu_settings;
                Button btnMenuSettings = (Button) ViewBindings.findChildViewById(rootView, id);
                if (btnMenuSettings != null) {
                    id = R.id.btn_menu_telegram;
                    Button btnMenuTelegram = (Button) ViewBindings.findChildViewById(rootView, id);
                    if (btnMenuTelegram != null) {
                        id = R.id.god_hand_subtitle_text;
                        TextView godHandSubtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (godHandSubtitleText != null) {
                            id = R.id.god_hand_title_container;
                            LinearLayout godHandTitleContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (godHandTitleContainer != null) {
                                id = R.id.god_hand_title_logo;
                                ImageView godHandTitleLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                if (godHandTitleLogo != null) {
                                    id = R.id.god_hand_title_text;
                                    TextView godHandTitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (godHandTitleText != null) {
                                        id = R.id.main_background_image;
                                        ImageView mainBackgroundImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                        if (mainBackgroundImage != null) {
                                            id = R.id.tv_bottom_badge;
                                            TextView tvBottomBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (tvBottomBadge != null) {
                                                // Casting rootView requires the layout's top element
                                                // to be a FrameLayout, which matches the return type
                                                // of getRoot.
                                                return new ActivityMainBinding((FrameLayout) rootView,
                                                        btnMenuPlay,
                                                        btnMenuQuit,
                                                        btnMenuSettings,
                                                        btnMenuTelegram,
                                                        godHandSubtitleText,
                                                        godHandTitleContainer,
                                                        godHandTitleLogo,
                                                        godHandTitleText,
                                                        mainBackgroundImage,
                                                        tvBottomBadge);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This is reached only when some lookup returned null. getResourceName turns the numeric
        // ID into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: " +
                rootView.getResources().getResourceName(id));
    }
}

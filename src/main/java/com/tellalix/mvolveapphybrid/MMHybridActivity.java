/*
 * Keeps the activity's web fragments in a map keyed by the link each one was opened with, and
 * shows one at a time by hiding every fragment and then showing the chosen one. The field _link
 * holds the key of the current fragment; addFragtoHashMap and showFrag set it, and the back key,
 * the menu key, onNewIntent and getActiveFragment read it. The content view stays invisible from
 * onCreate until showContentAfterSplash fades the window in. The options menu is built from the
 * configured tab names. WebViewAnimation turns an animation code, a duration and a curve code into
 * the in and out animations for forward and back navigation.
 */
package com.tellalix.mvolveapphybrid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMString;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Activity that handles the main viewing frame and the options menu.
 *
 */
public class MMHybridActivity extends MMActivity {

    /**
     * Key of the current fragment, taken from its OPEN_NEW_LINK argument or from showFrag. It is
     * also the fragment's tag in the fragment manager.
     */
    private String _link;
    /**
     * Read by onPrepareOptionsMenu: while true, no menu items are offered.
     */
    private boolean _isMenuHidden = false;

    /**
     * Tells whether we should display the toolbar menu.
     *
     * @return If the menu needs to be hidden.
     */
    public boolean getIsMenuHidden() {
        return _isMenuHidden;
    }

    /**
     * The flag is stored before the menu is invalidated, so the rebuild triggered by
     * invalidateOptionsMenu already sees the new value. The reflection check guards the call to
     * invalidateOptionsMenu at run time, which is why the lint API warning is suppressed.
     */
    @SuppressLint("NewApi")
    /**
     * Tells the activity to hide/display the toolbar menu.
     *
     * @param ismenuhidden If we display the toolbar menu.
     */
    public void setIsMenuHidden(boolean ismenuhidden) {
        _isMenuHidden = ismenuhidden;
        // Any exception from the reflection check or the invalidation is printed and swallowed.
        // The flag keeps its new value either way.
        try {
            if (MMReflection.methodExists(this.getClass(), "invalidateOptionsMenu")) {
                invalidateOptionsMenu();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Maps each link to its fragment. The shown code adds entries but never removes them, so each
     * link is registered at most once.
     */
    private HashMap<String, MMHybridFragment> _frags = new HashMap<String, MMHybridFragment>();

    /**
     * Retrieves a list of the Fragments managed by the activity.
     *
     * @return The list of the Fragments managed by the activity.
     */
    public HashMap<String, MMHybridFragment> getFrags() {
        return _frags;
    }

    /**
     * Add a fragment to the application.
     *
     * @param frag The designated Fragment to be added.
     */
    public void addFragtoHashMap(MMHybridFragment frag) {
        // If the fragment has no arguments, the resulting exception is caught below and nothing is
        // registered. Otherwise _link becomes the current key on both branches.
        try {
            //
            // Retrieve the link
            //
            _link = frag.getArguments().getString(MMActivity.OPEN_NEW_LINK);

            //
            // Retrieve the list of registered fragments
            //
            HashMap<String, MMHybridFragment> frags = getFrags();

            // The field is created non-null, so the branch is in practice decided by containsKey.
            // A new link is added on top of the container without hiding the fragments already
            // there.
            if (frags != null && !frags.containsKey(_link)) {
                //
                // The fragment is not registered -> add it
                //
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The tag equals the map key, so a fragment can be found under the same link in
                // both the fragment manager and the map.
                ft.add(R.id.frag, frag, _link).commit();
                frags.put(_link, frag);
            } else {
                //
                // The fragment is registered -> hides the other ones and displays it
                //
                for (MMHybridFragment mFrag : frags.values()) {
                    // Every fragment is hidden, including the target, each in its own transaction.
                    // The show transaction below is committed after these, so the target ends up
                    // the only visible one.
                    getSupportFragmentManager().beginTransaction().hide(mFrag).commit();
                }

                getSupportFragmentManager().beginTransaction().show(frags.get(_link)).commit();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Retrive a registered Fragment
     *
     * @param link The key of the designated fragment.
     * @return The designated registered Fragment.
     */
    public MMHybridFragment getFragFromHashMap(String link) {
        // Returns null for a link that was never registered.
        return getFrags().get(link);
    }

    /**
     * Gets the active fragment
     *
     * @return The Fragment that is currently visible
     */
    public MMHybridFragment getActiveFragment() {
        // Null until a fragment has been added or shown, or if _link names an unregistered key.
        return getFrags().get(_link);
    }

    /**
     * Make the given Fragment visible
     *
     * @param link          Key for the Fragment
     * @param iSelectedItem Index of the item clicked in the menu.
     */
    public void showFrag(String link, int iSelectedItem) {
        //
        // Make the given fragment visible
        //
        _link = link;
        // Expects link to be already registered through addFragtoHashMap. The hide-all-then-show
        // order is the same as in addFragtoHashMap.
        HashMap<String, MMHybridFragment> frags = getFrags();

        //
        // Hides all the other fragments
        //
        for (MMHybridFragment mFrag : frags.values()) {
            getSupportFragmentManager().beginTransaction().hide(mFrag).commit();
        }

        //
        // Show this fragment
        //
        MMHybridFragment frag = frags.get(link);
        // After this, the fragment is sent home only when the configured refresh value for menu
        // index iSelectedItem is exactly 1. For example, choosing item 2 with a refresh value of 1
        // reloads that tab's home page, while any other value keeps the page it was on.
        getSupportFragmentManager().beginTransaction().show(frag).commit();

        //
        // Refresh this fragment if necessary
        //
        if (MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getTabRefresh(iSelectedItem) == 1)
            frag.goHome();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Set the main view as the one you can see the animation between the contents.
        //
        setContentView(R.layout.mvolveapphybrid_mmhybridfragment);

        //
        // Do not display the contents until the splash screen is dismissed.
        //
        View v = findViewById(android.R.id.content);
        // Hiding the content here is what arms showContentAfterSplash, which acts only while the
        // content is INVISIBLE.
        v.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CookieSyncManager.getInstance throws IllegalStateException until createInstance has been
        // called. The first resume therefore creates the instance from the application context and
        // starts syncing it.
        try {
            CookieSyncManager.getInstance().startSync();
        } catch (IllegalStateException e) {
            CookieSyncManager.createInstance(MMApplication.getMMApplicationContext());
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startSync in onResume. The instance already exists by now, because onResume
        // runs before onPause.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so changes to the hidden flag or the
        // tab list show up the next time it opens. Returning false keeps the menu from being
        // shown.
        super.onPrepareOptionsMenu(menu);
        if (_isMenuHidden == false) {
            //
            // Clear the menu
            //
            menu.clear();

            MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
            String[] names = app.getMMHybridConfigurationFile().getTabsNames();
            Drawable[] icon = app.getItemsIcons();

            // A single tab gives no menu, because there is nothing to switch to.
            if (names.length == 1) {
                return false;
            }

            // Each item's id and order equal its tab index; that id is the index showFrag uses to
            // look up tab refresh. For example, names {"Home","News","Map"} give items 0, 1 and 2
            // with icon[0] to icon[2], so the icon array must be at least as long as the names
            // array.
            for (int ii = 0; ii < names.length; ++ii) {
                menu.add(0, ii, ii, names[ii]).setIcon(icon[ii]);
            }
            return true;
        }
        return false;
    }

    /**
     * Set by a back press that has nothing left to go back to. The delayed runnable clears it
     * after 1000 ms, so a second press inside that second goes to super.onKeyDown.
     */
    private boolean _mustquit = false;

    /**
     * Handles the menu and back keys: back cancels loading, goes back in the
     * fragment, or asks for a second press before quitting.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no current fragment, every key gets the default handling.
        MMHybridFragment frag = getFrags().get(_link);
        if (frag != null) {
            String msg = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getString("mvolveapphybridQuit");
            // The toast is built on every key press but shown only on the first back press. An
            // empty quit message means no toast at all.
            Toast toast = MMString.isEmpty(msg) ? null : Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // While a page loads, the menu key is consumed so the menu does not open;
                // otherwise it falls through to the default handling.
                if (frag.isLoading()) return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is tried in this order: stop the page that is loading, then go back in the
                // fragment's history, then the two-press quit.
                if (frag.isLoading()) {
                    frag.cancelLoading();
                    return true;
                } else if (frag.canGoBack()) {
                    frag.goBack();
                    return true;
                } else {
                    if (_mustquit) {
                        if (toast != null) toast.cancel();
                        // Second press: the toast from this call is cancelled and default handling
                        // follows.
                        return super.onKeyDown(keyCode, event);
                    } else {
                        // When there is no quit message, no runnable is posted, so the flag stays
                        // true and the next back press with no history quits however late it
                        // comes.
                        _mustquit = true;
                        if (toast != null) {
                            toast.show();
                            final Toast ftoast = toast;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    ftoast.cancel();
                                    _mustquit = false;
                                }
                            }, 1000);
                        }
                        return true;
                    }
                }
            }
        }
        // Keys other than menu and back, and a menu key pressed when nothing is loading, reach the
        // default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Calls the onLoadResource method of the Application (if any).
     *
     * @param view The designated web view.
     * @param url  The url fired.
     */
    public void onLoadResource(WebView view, String url) {
        // Forwards the call unchanged to the application object, which handles these web view
        // callbacks centrally.
        MMHybridApplication.getMMHybridApplication().onLoadResource(view, url);
    }

    /**
     * Calls the onPageFinished method of the Application (if any).
     *
     * @param view The designated web view.
     * @param url  The url fired.
     */
    public void onPageFinished(MMHybridFragment frag, WebView view, String url) {
        // Forwards the call to the application together with the fragment that owns the web view.
        MMHybridApplication.getMMHybridApplication().onPageFinished(frag, view, url);
    }

    /**
     * Calls the onReceivedError method of the Application (if any).
     *
     * @param view        The designated web view.
     * @param errorCode   Code identifying the error.
     * @param description Description of the error.
     * @param failingUrl  Url that encountered an error.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Forwards the error details unchanged to the application.
        MMHybridApplication.getMMHybridApplication().onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Propagate the notification to the MMFragment that displays inside.
     */
    /**
     * Opened again, as from a notification: the link it brings opens in the tab shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The link from the intent is loaded into the current fragment, whatever key it is
        // registered under. The call is skipped when the intent carries no link or there is no
        // current fragment.
        super.onNewIntent(intent);
        String link = intent.getStringExtra(MMActivity.OPEN_NEW_LINK);
        MMHybridFragment frag = getFrags().get(_link);
        if (link != null && frag != null) {
            frag.loadUrl(link, true);
        }
    }

    /**
     * Passes the notification to every registered fragment, visible or hidden, so each can react
     * to it.
     */
    public void onNotificationReceived(Context context, Intent intent, Class<?> classToOpen, String title, int icon) {
        HashMap<String, MMHybridFragment> frags = getFrags();
        for (MMHybridFragment ff : frags.values()) {
            if (ff != null)
                ff.onNotificationReceived(context, intent, classToOpen, title, icon);
        }
    }

    /**
     * Describes a page transition by an animation code, a duration in seconds and a curve code.
     * The four getters give the incoming and outgoing animations for forward and back navigation.
     * A getter returns null when the chosen code animates only one side.
     */
    public static class WebViewAnimation implements Serializable {
        private static final long serialVersionUID = -191083740548541345L;

        /**
         * Curve codes read by setInterpolator; any other value falls back to linear.
         */
        private static final int CurveEaseInOut = 0;
        private static final int CurveEaseIn = 1;
        private static final int CurveEaseOut = 2;
        private static final int CurveLinear = 3;

        /**
         * Animation codes. A value outside this list, 0 included, reaches each getter's default
         * fade, so callers use isWithoutAnimation to detect 0 first.
         */
        private static final int FLIP_LEFT = 1;
        private static final int FLIP_RIGHT = 2;
        private static final int FLIP_TOP = 3;
        private static final int FLIP_BOTTOM = 4;
        private static final int FADE_IN = 7;
        private static final int ZOOM_IN = 8;
        private static final int ZOOM_OUT = 9;
        private static final int XTRANSLATE_LEFT = 10;
        private static final int XTRANSLATE_RIGHT = 11;
        private static final int YTRANSLATE_BOTTOM = 12;
        private static final int YTRANSLATE_TOP = 13;

        /**
         * 0 means no animation.
         */
        private int _animValue = 0;
        /**
         * Duration in seconds, since the setters multiply it by 1000.
         */
        private int _duration = 0;
        private int _curve = CurveEaseInOut;

        public WebViewAnimation() {
            _animValue = 0;
        }

        /**
         * Values are stored without validation; unknown codes are handled by the default branches.
         */
        public WebViewAnimation(int animVal, int duration, int curve) {
            _animValue = animVal;
            _duration = duration;
            _curve = curve;
        }

        public boolean isWithoutAnimation() {
            return _animValue == 0;
        }

        public boolean isZoomOut() {
            return _animValue == WebViewAnimation.ZOOM_OUT;
        }

        /**
         * Flips split the duration into two halves: the outgoing half starts at once, and the
         * incoming half waits _duration*1000/2 ms. For example, _duration 2 gives a 1000 ms out
         * flip followed by a 1000 ms in flip, while a 2 s slide runs for 2000 ms on both sides at
         * the same time.
         */
        private void setDuration(Animation anim) {
            // Some codes have no animation in one direction: the view then changes at once
            if (anim == null) return;
            if ((_animValue == WebViewAnimation.FLIP_LEFT) ||
                    (_animValue == WebViewAnimation.FLIP_RIGHT) ||
                    (_animValue == WebViewAnimation.FLIP_BOTTOM) ||
                    (_animValue == WebViewAnimation.FLIP_TOP)) {
                anim.setDuration(_duration * 500);
            }
            else {
                anim.setDuration(_duration * 1000);
            }
        }

        private void setInterpolator(Animation anim) {
            if (anim == null) return;
            Interpolator inter;
            // Flips ignore _curve and always run linearly.
            if ((_animValue == WebViewAnimation.FLIP_LEFT) ||
                    (_animValue == WebViewAnimation.FLIP_RIGHT) ||
                    (_animValue == WebViewAnimation.FLIP_BOTTOM) ||
                    (_animValue == WebViewAnimation.FLIP_TOP)) {
                inter = new LinearInterpolator();
            }
            else {
                switch (_curve) {
                    case CurveEaseInOut:
                        inter = new AccelerateDecelerateInterpolator();
                        break;

                    case CurveEaseIn:
                        inter = new AccelerateInterpolator();
                        break;

                    case CurveEaseOut:
                        inter = new DecelerateInterpolator();
                        break;

                    case CurveLinear:
                        inter = new LinearInterpolator();
                        break;

                    default:
                        inter = new LinearInterpolator();
                        break;
                }
            }
            anim.setInterpolator(inter);
        }

        /**
         * Incoming view for forward navigation. Flips run from 90 or -90 degrees down to 0,
         * mirroring the out flip from 0 to -90 or 90.
         */
        public Animation getInAnimation() {
            Animation anim = null;
            switch (_animValue) {
                case FLIP_LEFT:
                    anim = new Rotate3dAnimation(90f, 0f, 0f, true, true);
                    // Delays the incoming half until the outgoing half of the flip has finished.
                    anim.setStartOffset(_duration * 1000 / 2);
                    break;

                case FLIP_RIGHT:
                    anim = new Rotate3dAnimation(-90f, 0f, 0f, true, true);
                    anim.setStartOffset(_duration * 1000 / 2);
                    break;

                case FLIP_TOP:
                    anim = new Rotate3dAnimation(90f, 0f, 0f, true, false);
                    anim.setStartOffset(_duration * 1000 / 2);
                    break;

                case FLIP_BOTTOM:
                    anim = new Rotate3dAnimation(-90f, 0f, 0f, true, false);
                    anim.setStartOffset(_duration * 1000 / 2);
                    break;

                case FADE_IN:
                    anim = new AlphaAnimation(0f, 1f);
                    break;

                case ZOOM_IN:
                    anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    break;

                // ZOOM_OUT gives no incoming animation: the new view appears at once while the old
                // one shrinks away. The null passes through setDuration and setInterpolator, which
                // both skip null, and is returned to the caller.
                case ZOOM_OUT:
                    break;

                case XTRANSLATE_LEFT:
                    // The incoming view slides in from one parent width to the right (x 1 to 0)
                    // while getOutAnimation moves the old view from 0 to -1, so the content moves
                    // left.
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case XTRANSLATE_RIGHT:
                    // Mirror of XTRANSLATE_LEFT: the view enters from the left edge (x -1 to 0).
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case YTRANSLATE_BOTTOM:
                    // Enters from above (y -1 to 0), while the outgoing view leaves downward (y 0
                    // to 1).
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, -1f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case YTRANSLATE_TOP:
                    // Enters from below (y 1 to 0), while the outgoing view leaves upward.
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 1f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                default:
                    anim = new AlphaAnimation(0f, 1f);
                    break;
            }
            setDuration(anim);
            setInterpolator(anim);
            return anim;
        }

        /**
         * Outgoing view for forward navigation, paired case by case with getInAnimation.
         */
        public Animation getOutAnimation() {
            Animation anim = null;
            switch (_animValue) {
                case FLIP_LEFT:
                    anim = new Rotate3dAnimation(0f, -90f, 0f, true, true);
                    break;

                case FLIP_RIGHT:
                    anim = new Rotate3dAnimation(0f, 90f, 0f, true, true);
                    break;

                case FLIP_TOP:
                    anim = new Rotate3dAnimation(0f, -90f, 0f, true, false);
                    break;

                case FLIP_BOTTOM:
                    anim = new Rotate3dAnimation(0f, 90f, 0f, true, false);
                    break;

                case FADE_IN:
                    anim = new AlphaAnimation(1f, 0f);
                    break;

                case ZOOM_IN:
                    // ZOOM_IN leaves the old view still while the new one grows from the center.
                    break;

                case ZOOM_OUT:
                    // Pivots at 0.5 of the parent in both axes, so the view shrinks toward the
                    // center.
                    anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    break;

                case XTRANSLATE_LEFT:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, -1f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case XTRANSLATE_RIGHT:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 1f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case YTRANSLATE_BOTTOM:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 1f);
                    break;

                case YTRANSLATE_TOP:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, -1f);
                    break;

                default:
                    anim = new AlphaAnimation(1f, 0f);
                    break;
            }
            setDuration(anim);
            setInterpolator(anim);
            return anim;
        }

        /**
         * Incoming view for back navigation: each direction is the reverse of getInAnimation, with
         * angles and translation starts negated. For example, XTRANSLATE_LEFT now enters from x -1
         * instead of 1.
         */
        public Animation getInAnimationBack() {
            Animation anim = null;
            switch (_animValue) {
                case FLIP_LEFT:
                    anim = new Rotate3dAnimation(-90f, 0f, 0f, true, true);
                    anim.setStartOffset(_duration * 1000 / 2);
                    break;

                case FLIP_RIGHT:
                    anim = new Rotate3dAnimation(90f, 0f, 0f, true, true);
                    anim.setStartOffset(_duration * 1000 / 2);
                    break;

                case FLIP_TOP:
                    anim = new Rotate3dAnimation(-90f, 0f, 0f, true, false);
                    anim.setStartOffset(_duration * 1000 / 2);
                    break;

                case FLIP_BOTTOM:
                    anim = new Rotate3dAnimation(90f, 0f, 0f, true, false);
                    anim.setStartOffset(_duration * 1000 / 2);
                    break;

                case FADE_IN:
                    anim = new AlphaAnimation(0f, 1f);
                    break;

                // Neither zoom animates the incoming view when going back.
                case ZOOM_IN:
                case ZOOM_OUT:
                    break;

                case XTRANSLATE_LEFT:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case XTRANSLATE_RIGHT:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case YTRANSLATE_BOTTOM:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 1f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case YTRANSLATE_TOP:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, -1f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                default:
                    anim = new AlphaAnimation(0f, 1f);
                    break;
            }
            setDuration(anim);
            setInterpolator(anim);
            return anim;
        }

        /**
         * Outgoing view for back navigation. With ZOOM_IN the page that grew in on the way forward
         * now shrinks to the center, and the previous page appears under it without animation.
         */
        public Animation getOutAnimationBack() {
            Animation anim = null;
            switch (_animValue) {
                case FLIP_LEFT:
                    anim = new Rotate3dAnimation(0f, 90f, 0f, true, true);
                    break;

                case FLIP_RIGHT:
                    anim = new Rotate3dAnimation(0f, -90f, 0f, true, true);
                    break;

                case FLIP_TOP:
                    anim = new Rotate3dAnimation(0f, 90f, 0f, true, false);
                    break;

                case FLIP_BOTTOM:
                    anim = new Rotate3dAnimation(0f, -90f, 0f, true, false);
                    break;

                case FADE_IN:
                    anim = new AlphaAnimation(1f, 0f);
                    break;

                case ZOOM_IN:
                    anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    break;

                case ZOOM_OUT:
                    break;

                case XTRANSLATE_LEFT:
                    // Back for XTRANSLATE_LEFT: the old view leaves to the right (x 0 to 1) while
                    // getInAnimationBack brings the other in from -1.
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 1f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case XTRANSLATE_RIGHT:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, -1f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);
                    break;

                case YTRANSLATE_BOTTOM:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, -1f);
                    break;

                case YTRANSLATE_TOP:
                    anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 1f);
                    break;

                default:
                    anim = new AlphaAnimation(1f, 0f);
                    break;
            }
            setDuration(anim);
            setInterpolator(anim);
            return anim;
        }
    }

    /**
     * Shows the content hidden while the splash screen was displayed,
     * fading the window in.
     */
    public void showContentAfterSplash() {
        // The visibility check makes repeated calls harmless: only the first call after onCreate
        // finds the content INVISIBLE and fades it in.
        View v = findViewById(android.R.id.content);

        if (v.getVisibility() != View.INVISIBLE)
            return;

        //
        // Make the content visible and fade in the whole window.
        //
        v.setVisibility(View.VISIBLE);
        // The whole decor view is faded in from alpha 0 to 1 over 700 ms using the nineoldandroids
        // ObjectAnimator.
        final long kTransitionDurationMilliseconds = 700;
        ObjectAnimator
                .ofFloat(getWindow().getDecorView(), "alpha", 0.f, 1.f)
                .setDuration(kTransitionDurationMilliseconds)
                .start();
    }
}

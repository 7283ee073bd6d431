/*
 * Robolectric tests that start the activities with a section id, and settings loaded through
 * loadSettings, and then inspect the SimpleSearchbarFragment that each one hosts. They check which
 * section it shows, its background drawables, which left buttons are visible and what clicking
 * them does. Settings live in the static Settings class until the next load, so each test loads
 * the keys it depends on. Activities are driven through Robolectric controllers, and the splash
 * screen's started intents are read from its shadow instead of being launched.
 */
package com.obvizo.v2.core.common.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.obvizo.parking4you.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.DetailSwipeActivity;
import com.obvizo.v2.core.common.activities.HomeRootActivity;
import com.obvizo.v2.core.common.activities.RootActivity;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleSearchbarFragmentTest {

    public static void loadSettings(String gbsettings) {
        // Wraps the given object under "gbsettings", as Settings.load expects; the music test
        // calls this too.
        Settings.load(new ByteArrayInputStream(("{\"gbsettings\":" + gbsettings + "}").getBytes()));
    }

    private static Intent intent(Class<?> type, String sectionId) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("sectionId", sectionId);
    }

    private static <T extends FragmentActivity> T start(Class<T> type, String sectionId) {
        // setup() drives create, start and resume, so receivers are registered and views exist
        // before the assertions.
        return Robolectric.buildActivity(type, intent(type, sectionId)).setup().get();
    }

    private static SimpleSearchbarFragment fragment(FragmentActivity activity) {
        // Takes the first fragment the manager lists, which is the one the host added at start.
        return (SimpleSearchbarFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static View backButton(SimpleSearchbarFragment fragment) {
        // Reads the private field mBackButton by reflection.
        return ReflectionHelpers.getField(fragment, "mBackButton");
    }

    /** The left buttons shown, in the order back, menu, home. */
    private static String leftButtons(SimpleSearchbarFragment fragment) {
        // Yields e.g. "home" or "back"; an empty string means no left button is visible.
        return (backButton(fragment).getVisibility() == View.VISIBLE ? "back" : "")
                + (fragment.mMenuButton.getVisibility() == View.VISIBLE ? "menu" : "")
                + (fragment.mHomeButton.getVisibility() == View.VISIBLE ? "home" : "");
    }

    private static String startedBySplash(Intent intent) {
        // setup runs the splash screen's onCreate, which starts the next activity and finishes.
        // The shadow records the started intent instead of launching it, and a null intent carries
        // no link.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getShortClassName() + " " + next.getStringExtra("sectionId");
    }

    @Test
    public void splashOpensTheLinkedOrFirstSectionInTheRootOfTheSettings() {
        // With no intent, the splash screen uses the first section of the settings in place. That
        // intent is then fed straight into RootActivity, whatever class it named.
        Intent next = shadowOf(Robolectric.buildActivity(SplashscreenActivity.class).setup().get()).getNextStartedActivity();
        assertEquals("home", fragment(Robolectric.buildActivity(RootActivity.class, next).setup().get()).mSectionId);

        // LITTLE_SWIPE counts as swipe, so RootActivity is chosen; the pattern takes "radio" up to
        // the '&' and ignores item=7.
        loadSettings("{\"rootType\":\"BROWSING_MODE_LITTLE_SWIPE\",\"sections\":{\"home\":{},\"radio\":{}}}");
        Uri link = Uri.parse(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=radio&item=7");
        assertEquals(RootActivity.class.getName() + " radio", startedBySplash(new Intent(Intent.ACTION_VIEW, link)));
        // With no rootType the type is null, which is not swipe, so HomeRootActivity opens the
        // first section, "home".
        loadSettings("{\"sections\":{\"home\":{}}}");
        assertEquals(HomeRootActivity.class.getName() + " home", startedBySplash(null));
    }

    @Test
    public void screenShowsTheSectionsImageOrColours() {
        // A PNG from the source tree as a file: URL, read through java.net.URL. The relative path
        // needs the module root as the working directory.
        String imageUrl = new File("src/main/res/drawable/icon.png").toURI().toString();
        // Section "image" has only a background image, section "plain" only a colour, and the top
        // level has #112233.
        loadSettings("{\"backgroundColor\":\"#112233\",\"sections\":{\"image\":{\"backgroundImage\":{\"imageUrl\":\""
                + imageUrl + "\"}},\"plain\":{\"backgroundColor\":\"#445566\"}}}");
        SimpleSearchbarFragment image = fragment(start(RootActivity.class, "image"));
        assertTrue(image.mSearchbar.getNavBarHeight() > 0);
        // Expects the image under the search bar to be exactly as tall as the bar.
        assertEquals(image.mSearchbar.getHeight(), image.mUnderSearchbar.getHeight());
        assertTrue(image.mUnderSearchbar.getDrawable() instanceof BitmapDrawable);
        float[] values = new float[9];
        image.mUnderSearchbar.getImageMatrix().getValues(values);
        // Expects a horizontal scale of screen width over 48; a 480 px screen would give 10.
        assertEquals(image.getResources().getDisplayMetrics().widthPixels / 48f, values[Matrix.MSCALE_X], 0.001f);
        ImageView main = (ImageView) image.mRootView.findViewById(R.id.main_background);
        assertTrue(main.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.id.ad_view, image.mAdView.getId());
        assertEquals(R.id.main_content, image.getContentView().getId());

        SimpleSearchbarFragment plain = fragment(start(RootActivity.class, "plain"));
        // With no image, the under-bar view falls back to the top-level colour; parseColor adds
        // the 0xFF alpha to a six-digit colour.
        assertEquals(0xFF112233, ((ColorDrawable) plain.mUnderSearchbar.getDrawable()).getColor());
        main = (ImageView) plain.mRootView.findViewById(R.id.main_background);
        // The main background uses the section's own colour.
        assertEquals(0xFF445566, ((ColorDrawable) main.getDrawable()).getColor());
    }

    @Test
    public void leftButtonFollowsTheHost() {
        loadSettings("{\"sections\":{\"a\":{},\"menu\":{\"useBackButtonMenu\":true}}}");
        // Nothing is destroyed between these starts, so each start raises the navigation depth
        // further; the same call is expected to show home first and back second.
        assertEquals("home", leftButtons(fragment(start(HomeRootActivity.class, "a"))));
        assertEquals("back", leftButtons(fragment(start(HomeRootActivity.class, "a"))));
        assertEquals("home", leftButtons(fragment(start(HomeRootActivity.class, "menu"))));
        // The detail screen calls showBackButton(true) on its fragment.
        assertEquals("back", leftButtons(fragment(start(DetailSwipeActivity.class, "a"))));
        SimpleSearchbarFragment plain = fragment(start(RootActivity.class, "a"));
        // A plain root with no rootType is expected to show no left button until showBackButton is
        // called.
        assertEquals("", leftButtons(plain));
        plain.showBackButton(true);
        assertEquals("back", leftButtons(plain));

        // The reload drops section "a", which section() then reads as empty; a LITTLE_SWIPE root
        // is expected to show the menu button.
        loadSettings("{\"rootType\":\"BROWSING_MODE_LITTLE_SWIPE\"}");
        assertEquals("menu", leftButtons(fragment(start(RootActivity.class, "a"))));
    }

    @Test
    public void backFinishesHomeAndDetailAndPopsARoot() {
        // Each host's first fragment has nothing on the back stack, so back is expected to finish
        // the activity.
        for (Class<? extends FragmentActivity> type : Arrays.asList(HomeRootActivity.class, DetailSwipeActivity.class, RootActivity.class)) {
            FragmentActivity activity = start(type, "home");
            backButton(fragment(activity)).performClick();
            assertTrue(type.getName(), activity.isFinishing());
        }
        RootActivity root = start(RootActivity.class, "home");
        SimpleSearchbarFragment detail = new SimpleSearchbarFragment("radio");
        // addToBackStack gives back one entry to pop; executePendingTransactions applies the
        // replace before the click.
        root.getSupportFragmentManager().beginTransaction().replace(R.id.root_container, detail).addToBackStack(null).commit();
        root.getSupportFragmentManager().executePendingTransactions();
        // Back pops the detail instead of finishing, and the "home" fragment becomes the first
        // fragment again.
        backButton(detail).performClick();
        assertFalse(root.isFinishing());
        assertEquals("home", fragment(root).mSectionId);
    }

    @Test
    public void menuButtonTogglesTheRootsMenu() {
        RootActivity root = start(RootActivity.class, "home");
        View menu = root.findViewById(R.id.browsing_menu);
        // The menu is expected to become VISIBLE on the first click and GONE on the second.
        for (int visibility : new int[] {View.VISIBLE, View.GONE}) {
            fragment(root).mMenuButton.performClick();
            // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
            // menu is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(visibility, menu.getVisibility());
        }
    }

    @Test
    public void homeButtonFinishesTheActivity() {
        HomeRootActivity home = start(HomeRootActivity.class, "home");
        assertEquals("Home", fragment(home).mHomeButton.getText().toString());
        fragment(home).mHomeButton.performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void sectionSurvivesRecreation() {
        ActivityController<RootActivity> controller =
                Robolectric.buildActivity(RootActivity.class, intent(RootActivity.class, "podcasts")).setup();
        // recreate hands the saved state to the new activity, so RootActivity skips adding a
        // fragment and the section must come back with the restored one.
        controller.recreate();
        assertEquals("podcasts", fragment(controller.get()).mSectionId);
    }
}

/*
 * Robolectric tests of the lists MainActivity loads from VK after sign-in: paging on scroll,
 * albums, recommendations, popular and search. Each test acts through views or Device.menu, then
 * polls with Device.waitFor until the title and the size of arrayOfAudio match, because answers
 * arrive asynchronously. When no more rows should come, the tests wait for stop to reach 1.
 */
package com.telletor;

import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.vk.sdk.VKAccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OnlineListsTest {

    /**
     * Title and row count must both match in the same check, so a stale list under a new title
     * doesn't pass.
     */
    private static void waitForTitleAndRows(final MainActivity activity, final String title, final int rows) throws Exception {
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getTitle().toString().equals(title) && activity.arrayOfAudio.size() == rows;
            }
        });
    }

    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Audio audio : activity.arrayOfAudio) {
            titles.add(audio.title);
        }
        return titles;
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageUntilOneComesBackEmpty() throws Exception {
        final MainActivity activity = SignInTest.signedIn();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The server refuses the next page once (a token it no longer takes); the next scroll asks again.
        VKAccessToken token = VKAccessToken.currentToken();
        String key = token.accessToken;
        token.accessToken = "";
        list.setSelection(29);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return VKAccessToken.currentToken() == null;
            }
        });
        // A short settle lets the failed load finish before the token is restored.
        Device.settle(300);
        token.accessToken = key;
        // The restored key is saved back so later requests carry it.
        token.save();
        // Scrolling back to 0 and then to 29 again is a new scroll near the end, which asks for
        // the page once more.
        list.setSelection(0);
        list.setSelection(29);
        waitForTitleAndRows(activity, "Мои аудиозаписи", 45);
        assertEquals("Bohemian Rhapsody", activity.arrayOfAudio.get(10).title);
        assertEquals("Кукла колдуна", activity.arrayOfAudio.get(29).title);
        // Row 44 is the end. The next page comes back empty, stop becomes 1 and no rows are added.
        list.setSelection(44);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.stop == 1;
            }
        });
        assertEquals(45, activity.arrayOfAudio.size());
    }

    @Test
    public void albumsAreListedAndAnAlbumsPlayButtonShowsItsTracks() throws Exception {
        final MainActivity activity = SignInTest.signedIn();
        Device.menu(activity, R.id.my_playlist);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.arrayOfPlaylist.size() == 3;
            }
        });
        assertEquals("Русский рок", activity.arrayOfPlaylist.get(1).title);
        ListView albums = (ListView) activity.findViewById(R.id.listAlbums);
        // The play button of album 1 loads that album's tracks into the main list.
        albums.getAdapter().getView(1, null, albums).findViewById(R.id.playPlaylist).performClick();
        waitForTitleAndRows(activity, "Мой альбом", 6);
        assertEquals(Arrays.asList("Группа крови", "Звезда по имени Солнце", "Кукушка", "Что такое осень",
                "Я хочу быть с тобой", "Прогулки по воде"), titles(activity));
    }

    @Test
    public void recommendationsAndPopularShowTheirLists() throws Exception {
        MainActivity activity = SignInTest.signedIn();
        Device.menu(activity, R.id.my_recomendation);
        waitForTitleAndRows(activity, "Рекомендации", 8);
        Device.menu(activity, R.id.my_popular);
        waitForTitleAndRows(activity, "Популярные", 10);
        assertEquals("Back in Black", activity.arrayOfAudio.get(0).title);
    }

    @Test
    public void aSearchShowsItsMatchesANewOneStartsOverAndNoMatchSaysSo() throws Exception {
        final MainActivity activity = SignInTest.signedIn();
        SearchView search = (SearchView) activity.findViewById(R.id.searchField);
        search.setQuery("кино", true);
        waitForTitleAndRows(activity, "Поиск :: кино", 4);
        // Settling between searches lets the previous search finish its loads before the next one
        // starts.
        Device.settle(500);
        search.setQuery("ac/dc", true);
        // A new search replaces the old rows: 2, not 4 + 2.
        waitForTitleAndRows(activity, "Поиск :: ac/dc", 2);
        Device.settle(500);
        assertEquals(Arrays.asList("Back in Black", "Highway to Hell"), titles(activity));
        search.setQuery("nothing like this", true);
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A search with no matches ends loading with stop at 1 and the no-results toast;
                // the title and the empty list are checked afterwards.
                return activity.stop == 1 && "Ничего не найдено".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("Поиск :: nothing like this", activity.getTitle().toString());
        assertEquals(0, activity.arrayOfAudio.size());
    }
}

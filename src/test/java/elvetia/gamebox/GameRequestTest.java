/*
 * Checks GameRequest's three queries against the stub server: a page of games, lookup by package
 * name and lookup by id. It also checks that a wrong signing key makes the queries return null.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameRequestTest {
    private Context context;

    @Before
    public void setUp() {
        // Setting the credentials before each test puts back the signing key that
        // badSignKeyIsRefused replaces.
        TestSupport.useStubServer();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsThePageAsked() {
        // With arguments 1 and 2, the stub answers with the games whose gids are 2 and 3, in that
        // order.
        List<GameData> games = GameRequest.queryGameInfos(context, 1, 2);
        assertEquals(2, games.size());
        assertEquals(2, games.get(0).getGid());
        assertEquals(3, games.get(1).getGid());
        assertEquals("com.example.racer", games.get(0).getPkgName());
    }

    @Test
    public void findsGamesByPackage() {
        List<GameData> games = GameRequest.queryGameInfosByPkg(context, "com.example.tiles");
        assertEquals(1, games.size());
        assertEquals(1, games.get(0).getGid());
        assertEquals(1800, games.get(0).getRemainingTime());
        // An unknown package yields an empty list, not null; null is what a refused request gives.
        assertTrue(GameRequest.queryGameInfosByPkg(context, "com.example.none").isEmpty());
    }

    @Test
    public void findsAGameById() {
        assertEquals("com.example.tiles", GameRequest.queryGameInfoById(context, 1).getPkgName());
        // An unknown id gives null, the same result as a refused request in the last test.
        assertNull(GameRequest.queryGameInfoById(context, 999));
    }

    @Test
    public void badSignKeyIsRefused() {
        ApiConfig.setAuthConfig(TestSupport.APP_KEY, "wrong-sign-key-0123456789abcdef", "dc-test");
        assertNull(GameRequest.queryGameInfos(context, 0, 5));
        assertNull(GameRequest.queryGameInfoById(context, 1));
    }
}

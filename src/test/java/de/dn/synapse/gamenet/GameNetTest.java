package de.dn.synapse.gamenet;

import de.dn.synapse.kernel.Registry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameNetTest {

    @TempDir
    Path home;

    private static final Predicate<String> ACCOUNTS = Set.of("anna", "ben")::contains;

    /** Records what a member is told. */
    static final class Heard implements GameNet.Listener {
        final List<String> got = new ArrayList<>();

        @Override public void invited(GameNet.Invitation invitation) { got.add("invited " + invitation.from().nick()); }
        @Override public void answered(GameNet.Invitation invitation, boolean accepted) { got.add("answered " + accepted); }
        @Override public void removed(String why) { got.add(why); }
    }

    private GameNet net() throws Exception {
        return new GameNet(new Registry(home.resolve("none"), home.resolve("registry.properties")));
    }

    private static List<String> texts(GameNet net) {
        return net.history().stream().map(GameNet.Message::text).toList();
    }

    @Test
    void namesMustBeValidFreeAndNoAccountsName() throws Exception {
        GameNet net = net();
        GameNet.Member anna = net.join("anna", new Heard()), guest = net.join(null, new Heard()), other = net.join(" ", new Heard());
        assertThrows(IllegalArgumentException.class, () -> net.name(anna, "Anna2", ACCOUNTS));
        for (String bad : new String[]{null, "a", "-ab", "ab-", "x".repeat(21), "Ben", "SYSTEM", "Admin", "ANNA"}) {
            assertThrows(IllegalArgumentException.class, () -> net.name(guest, bad, ACCOUNTS), bad);
        }
        net.name(guest, "  Lena   Marie ", ACCOUNTS);
        assertEquals("Lena Marie", guest.nick());
        assertThrows(IllegalArgumentException.class, () -> net.name(other, "lena marie", ACCOUNTS));
        net.name(guest, "Lena", ACCOUNTS);
        assertEquals(List.of("anna ist da.", "Lena Marie (Gast) ist da.", "Lena Marie heißt jetzt Lena."), texts(net));
    }

    @Test
    @SuppressWarnings("unchecked")
    void chatIsCleanedAndRateLimitedWithinItsWindow() throws Exception {
        GameNet net = net();
        GameNet.Member anna = net.join("anna", new Heard()), reader = net.join(null, new Heard());
        assertThrows(IllegalStateException.class, () -> net.say(reader, "hallo"));
        net.say(anna, " \u0007 \n\t ");
        net.say(anna, "a\u0000b\n\tc  d");
        net.say(anna, "y".repeat(600));
        assertEquals(List.of("anna ist da.", "ab c d", "y".repeat(500) + "\u2026"), texts(net));
        for (int i = 0; i < 3; i++) {
            net.say(anna, "n" + i);
        }
        assertThrows(IllegalStateException.class, () -> net.say(anna, "zu schnell"));
        Field recent = GameNet.Member.class.getDeclaredField("recent");
        recent.setAccessible(true);
        Deque<Long> times = (Deque<Long>) recent.get(anna);
        times.addFirst(times.pollFirst() - GameNet.BURST_WINDOW - 1);
        net.say(anna, "wieder");
        assertThrows(IllegalStateException.class, () -> net.say(anna, "zu schnell"));
        net.sayAs("ben", "ohne Grenze");
        assertEquals(8, net.history().size());
    }

    @Test
    void membersListOneEachNameFriendsFirstThenAccountsThenGuests() throws Exception {
        GameNet net = net();
        net.join("zora", new Heard());
        GameNet.Member ben = net.join("ben", new Heard());
        GameNet.Member ben2 = net.join("ben", new Heard()), guest = net.join(null, new Heard());
        net.join(null, new Heard());
        net.name(guest, "Arne", ACCOUNTS);
        net.join("anna", new Heard());
        net.friend("anna", "zora", true);
        net.playing(ben2, "Blockfall");
        List<GameNet.Member> list = net.members("anna");
        assertEquals(List.of("zora", "anna", "ben", "Arne"), list.stream().map(GameNet.Member::nick).toList());
        assertTrue(list.get(2).busy());
        assertEquals(List.of("anna", "ben", "zora", "Arne"), net.members(null).stream().map(GameNet.Member::nick).toList());
        assertEquals(1, net.readers());

        net.leave(ben2);
        net.leave(ben2);
        assertFalse(texts(net).contains("ben ist gegangen."));
        net.leave(ben);
        assertEquals(1, texts(net).stream().filter("ben ist gegangen."::equals).count());
    }

    @Test
    void invitationsAreAnsweredOnceByTheInviteeAndDropWithTheirMembers() throws Exception {
        GameNet net = net();
        Heard annaHears = new Heard(), benHears = new Heard(), carlaHears = new Heard();
        GameNet.Member anna = net.join("anna", annaHears), ben = net.join("ben", benHears);
        GameNet.Member ben2 = net.join("ben", new Heard()), carla = net.join("carla", carlaHears);
        assertThrows(IllegalStateException.class, () -> net.invite(ben, ben2, "blockfall", "items"));
        net.playing(carla, "Blockfall");
        assertThrows(IllegalStateException.class, () -> net.invite(anna, carla, "blockfall", "items"));
        assertThrows(IllegalStateException.class, () -> net.invite(carla, anna, "blockfall", "items"));
        net.free(carla);

        GameNet.Invitation first = net.invite(anna, ben, "blockfall", "items");
        assertFalse(net.answer(first.id(), carla, true));
        assertTrue(net.answer(first.id(), ben, true));
        assertFalse(net.answer(first.id(), ben, true));
        GameNet.Invitation second = net.invite(anna, ben, "blockfall", "items");
        net.playing(anna, "Blockfall");
        assertFalse(net.answer(second.id(), ben, true));
        net.free(anna);
        assertTrue(net.answer(net.invite(anna, ben, "blockfall", "items").id(), ben, false));
        assertEquals(List.of("invited anna", "invited anna", "answered false", "invited anna"), benHears.got);
        assertEquals(List.of("answered true", "answered false"), annaHears.got);

        GameNet.Invitation dropped = net.invite(carla, ben, "blockfall", "klassisch");
        assertTrue(net.remove("CARLA", "anna"));
        assertFalse(net.remove("carla", "anna"));
        assertFalse(net.answer(dropped.id(), ben, true));
        assertEquals(List.of("Von anna aus der Lobby entfernt."), carlaHears.got);
    }

    @Test
    void friendsAreKeptInTheRegistry() throws Exception {
        GameNet net = net();
        assertThrows(IllegalArgumentException.class, () -> net.friend("anna", "anna", true));
        net.friend("anna b", "ben", true);
        net.friend("anna b", "carla", true);
        net.friend("anna b", "ben", false);
        assertEquals(Set.of("carla"), net().friends("anna b"));
        assertEquals(Set.of(), net.friends("ben"));
    }
}

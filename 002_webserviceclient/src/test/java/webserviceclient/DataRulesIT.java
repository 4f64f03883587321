/*
 * Integration tests for the client's data rules, driving the static helpers of GeneralHelper,
 * Session, MailAddress, TimeSpan and FBMSDictionary, and reaching private GeneralHelper methods by
 * reflection through callPrivate. The pref test points the pref file field at a temporary
 * directory, writes sessions, clears the shared static state, reloads it and then restores
 * everything in a finally block. The other tests share no state with it: address parsing goes
 * through the local typed helper, ICS values through dtStart and getTimeSpan, and the dictionary
 * keeps its last check's suggestions between calls.
 */
package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Rules of the client's data classes: the WebServiceClient.pref line, mail address parsing,
 * ICS date-time and duration values, and the spell check dictionary.
 */
class DataRulesIT {

    /**
     * Looks up a static GeneralHelper method by its exact parameter types and invokes it with a
     * null receiver; an exception thrown inside the target arrives wrapped in an
     * InvocationTargetException and is passed on through the throws clause.
     */
    private static Object callPrivate(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GeneralHelper.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** saveFormerSessions writes one line per session; loadFormerSessions/Session.construct read them back. */
    @Test
    void prefLineIsReadBackAsWritten() throws Exception {
        // the pref file path is fixed when GeneralHelper loads: point it into a temporary user.home
        Field prefField = GeneralHelper.class.getDeclaredField("absoluteWebServiceClientPrefFileInUserDir");
        prefField.setAccessible(true);
        // These statics are shared by every test in the same JVM, so their old values are saved
        // here and put back in the finally block.
        Object oldPrefFile = prefField.get(null);
        // Copied rather than referenced, because formerSessions.clear() below would otherwise
        // empty the saved copy too.
        TreeMap<String, Session> oldSessions = new TreeMap<String, Session>(GeneralHelper.formerSessions);
        Session oldLastUsed = GeneralHelper.lastUsedSession;
        int oldExtendedState = GeneralHelper.extendedState;
        // The relative target directory must already exist, or Files.createTempDirectory throws
        // before the try block is entered.
        File home = Files.createTempDirectory(Paths.get("target"), "pref-home").toFile();
        try {
            prefField.set(null, new File(home, "WebServiceClient.pref"));
            Session anna = new Session();
            Session.setAccountName("anna@example.com", anna);
            Session.setProtocol("http", anna);
            Session.setHost("mail.example.com", anna);
            Session.setPort(8080, anna);
            Session.setJSplitPaneMailClientDividerLocation(310, anna);
            // Only columns 0 and 2 get widths; the read-back check expects {120, 75, 300}, so the
            // unset column 1 comes back as 75.
            Session.setColumnWidthMailTable(0, 120, anna);
            Session.setColumnWidthMailTable(2, 300, anna);
            Session.setSortedColumnMailTable(3, true, anna);
            Session.setBlockImages(false, anna);
            Session.setGUIFontSize(14, anna);
            Session bob = new Session();
            Session.setAccountName("bob@example.com", bob);
            GeneralHelper.formerSessions.clear();
            GeneralHelper.formerSessions.put(anna.toString(), anna);
            GeneralHelper.formerSessions.put(bob.toString(), bob);
            GeneralHelper.lastUsedSession = anna;
            GeneralHelper.extendedState = 0;

            GeneralHelper.saveFormerSessions();
            assertTrue(new File(home, "WebServiceClient.pref").length() > 0);

            GeneralHelper.formerSessions.clear();
            GeneralHelper.lastUsedSession = null;
            // Set to a value other than the saved 0, so the later check proves that the value came
            // from the file and is not left over.
            GeneralHelper.extendedState = 6;
            callPrivate("loadFormerSessions", new Class<?>[0]);

            assertEquals(Arrays.asList(anna.toString(), bob.toString()), new ArrayList<String>(GeneralHelper.formerSessions.keySet()));
            Session annaRead = GeneralHelper.formerSessions.get(anna.toString());
            assertSame(annaRead, GeneralHelper.lastUsedSession);
            assertEquals(0, GeneralHelper.extendedState);
            assertEquals("anna@example.com", Session.getAccountName(annaRead));
            assertEquals("http", Session.getProtocol(annaRead));
            assertEquals("mail.example.com", Session.getHost(annaRead));
            assertEquals(8080, Session.getPort(annaRead));
            assertEquals(310, Session.getJSplitPaneMailClientDividerLocation(annaRead));
            assertEquals(-1, Session.getJSplitPaneMailsDividerLocation(annaRead));
            assertArrayEquals(new int[]{120, 75, 300}, Session.getColumnWidthsMailTable(annaRead));
            assertArrayEquals(new int[]{60, 250, 90, 120, 130, 90}, Session.getColumnWidthsAttachFilesTable(annaRead));
            assertEquals(3, Session.getSortedColumnMailTable(annaRead));
            assertTrue(Session.getAscendingOrderMailTable(annaRead));
            assertFalse(Session.getBlockImages(annaRead));
            assertEquals(14, Session.getGUIFontSize(annaRead));
            assertEquals("en", GeneralHelper.getTextInLanguage(Session.getIDTextMapping(annaRead), 0, null));
            Session bobRead = GeneralHelper.formerSessions.get(bob.toString());
            assertEquals("https://localhost:443", Session.getProtocol(bobRead) + "://" + Session.getHost(bobRead) + ":" + Session.getPort(bobRead));
            // Bob never set a width, so no defaults are filled in and the array is empty, unlike
            // anna's gap.
            assertArrayEquals(new int[0], Session.getColumnWidthsMailTable(bobRead));

            // unreadable or missing fields keep their defaults, unreadable column items are skipped
            String s2 = GeneralHelper.sep2Str;
            // Fields are positional strings. The test expects the account name "carl" to be kept,
            // protocol, host and port to stay at their defaults, "yes" not to count as ascending,
            // and the font size to stay at 12. In the last field, sep2Str splits "index=width"
            // items: "x=5" is dropped, "1=200" lands at index 1, and "0=-7" leaves index 0 at its
            // default of 75.
            Session garbled = Session.construct(new ArrayList<String>(Arrays.asList("false", "", "carl", "", "", "abc", "", "x",
                    "", "", "yes", "", "", "", "", "", "", "", "", "x=5" + s2 + "1=200" + s2 + "0=-7" + s2)));
            assertEquals("carl (https://localhost:443)", garbled.toString());
            assertEquals(-1, Session.getJSplitPaneMailClientDividerLocation(garbled));
            assertFalse(Session.getAscendingOrderMailTable(garbled));
            assertArrayEquals(new int[]{75, 200}, Session.getColumnWidthsMailTable(garbled));
            assertEquals(12, Session.getGUIFontSize(garbled));
        } finally {
            // Restored in finally, so a failed assertion cannot leave later code writing to the
            // temporary pref file.
            prefField.set(null, oldPrefFile);
            GeneralHelper.formerSessions.clear();
            GeneralHelper.formerSessions.putAll(oldSessions);
            GeneralHelper.lastUsedSession = oldLastUsed;
            GeneralHelper.extendedState = oldExtendedState;
            // The file goes first, because File.delete does not remove a directory that is not
            // empty.
            new File(home, "WebServiceClient.pref").delete();
            home.delete();
        }
    }

    /* the way CreateMailForm.getAddresses turns a typed element into a recipient */
    private static MailAddress typed(String element) {
        // An empty result means no address was found in the element; the last three typed calls in
        // the parsing test expect null for that reason.
        String address = GeneralHelper.getMailAdFromLine(element);
        if (address.isEmpty()) {
            return null;
        }
        MailAddress mailAddress = MailAddress.construct(address);
        if (element.length() > address.length() + 2) {
            MailAddress.createASCIILabelWithASCIIAddress(element, FBMSStringBuilder.construct(), mailAddress);
        }
        return mailAddress;
    }

    /** Display name + address, umlaut and Punycode domains, a bare address and invalid input. */
    @Test
    void typedMailAddressesAreParsed() {
        MailAddress hans = typed("\"Müller, Hans\" <Hans@Müller.DE>");
        // The local part keeps its case, while the domain is lowercased and held in both umlaut
        // and Punycode form.
        assertEquals("Hans@müller.de", MailAddress.getUmlautAddress(hans));
        assertEquals("Hans@xn--mller-kva.de", MailAddress.getAsciiAddress(hans));
        assertEquals("Müller, Hans <Hans@müller.de>", hans.toString());
        // Non-ASCII characters and the comma force a MIME Q encoded word: the space becomes "_",
        // the comma "=2C" and ü the UTF-8 bytes "=C3=BC".
        assertEquals("=?utf-8?Q?M=C3=BCller=2C_Hans?= <Hans@xn--mller-kva.de>", MailAddress.getASCIILabelWithASCIIAddress(hans));

        MailAddress bob = typed("Bob Smith <bob@XN--MLLER-KVA.de>");
        assertEquals("müller.de", MailAddress.getUmlautDomain(bob));
        // Equality is expected to ignore the case of the local part and whether the domain is
        // written as Punycode or with umlauts.
        assertEquals(MailAddress.construct("BOB@müller.de"), bob);
        assertEquals("Bob Smith <bob@xn--mller-kva.de>", MailAddress.getASCIILabelWithASCIIAddress(bob));

        MailAddress bare = typed("bob@example.com");
        assertEquals("bob@example.com", bare.toString());
        assertEquals("", MailAddress.getASCIILabelWithASCIIAddress(bare));
        // The expected result shows that construct strips surrounding blanks and angle brackets.
        assertEquals(bare, MailAddress.construct(" <bob@example.com> "));

        assertEquals(null, typed("Hans Müller"));
        assertEquals(null, typed("@example.com"));
        assertEquals(null, typed("hans@"));
        assertTrue(MailAddress.isEmpty(MailAddress.construct("<>")));
    }

    /* the way parseICSAndAddRecognizedEntriesToCalendar reads a DTSTART line */
    private static long dtStart(String line, HashMap<String, TimeZone> zones) throws Exception {
        // Only the first eight characters are cut, so a line such as "DTSTART;TZID=...:value"
        // still passes its parameters, up to the colon, to getCalendarDate.
        FBMSDateTime dateTime = (FBMSDateTime) callPrivate("getCalendarDate", new Class<?>[]{String.class, HashMap.class},
                line.substring("DTSTART:".length()), zones);
        return FBMSDateTime.getDate(dateTime);
    }

    /** DATE-TIME in UTC, floating, with TZID (of a VTIMEZONE) and DATE values. */
    @Test
    void icsDateTimesAreParsed() throws Exception {
        HashMap<String, TimeZone> zones = new HashMap<String, TimeZone>();
        zones.put("America/New_York", TimeZone.getTimeZone("America/New_York"));
        ZoneId local = TimeZone.getDefault().toZoneId();
        long utc = LocalDateTime.of(2024, 3, 15, 10, 15).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli();
        assertEquals(utc, dtStart("DTSTART:20240315T101500Z", zones));
        // A value with no Z and no TZID is floating and is read in the JVM default zone, so the
        // expected value is built from that same zone and holds on any machine.
        assertEquals(LocalDateTime.of(2024, 3, 15, 10, 15).atZone(local).toInstant().toEpochMilli(), dtStart("DTSTART:20240315T101500", zones));
        // New York is on daylight time, UTC-4, on this day, so 10:15 there is 14:15 UTC, which is
        // utc plus four hours.
        assertEquals(utc + 4 * 3600000L, dtStart("DTSTART;TZID=America/New_York:20240315T101500", zones));
        assertEquals(utc + 4 * 3600000L, dtStart("DTSTART;TZID=\"America/New_York\":20240315T101500", zones));
        // A DATE value with no time is expected to give local midnight of that day.
        assertEquals(LocalDate.of(2024, 3, 15).atStartOfDay(local).toInstant().toEpochMilli(), dtStart("DTSTART;VALUE=DATE:20240315", zones));
    }

    /** DURATION / TRIGGER values (sign ignored: the span before the start) and the written form read back. */
    @Test
    void icsDurationsAreParsed() throws Exception {
        Class<?>[] types = new Class<?>[]{String.class};
        // The leading minus is ignored: -PT15M gives +900000 ms.
        assertEquals(15 * 60000L, TimeSpan.getTimeSpan((TimeSpan) callPrivate("getTimeSpan", types, "-PT15M")));
        assertEquals(86400000L, TimeSpan.getTimeSpan((TimeSpan) callPrivate("getTimeSpan", types, "P1D")));
        assertEquals(2 * 604800000L, TimeSpan.getTimeSpan((TimeSpan) callPrivate("getTimeSpan", types, "-P2W")));
        // 86400000 + 3600000 + 60000 + 1000 = 90061000 ms for one day, one hour, one minute and
        // one second.
        assertEquals(90061000L, TimeSpan.getTimeSpan((TimeSpan) callPrivate("getTimeSpan", types, "P1DT1H1M1S")));
        // Round trip: 90900000 is one day, one hour and fifteen minutes, and 0 must also survive
        // being written and read back.
        for (long span : new long[]{15 * 60000L, 86400000L, 604800000L, 90900000L, 0L}) {
            String written = TimeSpan.getPeriodOfTimeString(TimeSpan.construct(span));
            assertEquals(span, TimeSpan.getTimeSpan((TimeSpan) callPrivate("getTimeSpan", types, written)), written);
        }
    }

    /** The shipped en_US pair: plain and affix forms, case rules, user words and suggestions. */
    @Test
    void dictionaryChecksAndSuggests() {
        FBMSDictionary dic = GeneralHelper.loadDictionary("en_US");
        assertNotNull(dic);
        // A second load returns the same instance, so the dictionary is cached and the user word
        // added below stays in it for later lookups in this JVM.
        assertSame(dic, GeneralHelper.loadDictionary("en_US"));
        for (String word : new String[]{"account", "accounts", "applies", "applied", "applying", "days", "unknown", "unhappiest", "friend's"}) {
            assertTrue(FBMSDictionary.contains(word, false, true, dic), word);
        }
        assertTrue(FBMSDictionary.contains("HELLO", false, true, dic));
        // With the third argument false, capitalized "Hello" is accepted, but not with true;
        // all-caps "HELLO" passes either way, while "Friday" is accepted only with its capital.
        assertTrue(FBMSDictionary.contains("Hello", false, false, dic));
        assertFalse(FBMSDictionary.contains("Hello", false, true, dic));
        assertTrue(FBMSDictionary.contains("Friday", false, true, dic));
        assertFalse(FBMSDictionary.contains("friday", false, false, dic));
        assertFalse(FBMSDictionary.contains("unaccount", false, true, dic));

        // A true second argument makes a failed check store suggestions keyed by distance;
        // "acount" is one inserted c away from "account", so key 1 holds it.
        assertFalse(FBMSDictionary.contains("acount", true, true, dic));
        TreeMap<Integer, TreeSet<String>> suggestions = FBMSDictionary.getSuggestions(dic);
        assertEquals(1, suggestions.firstKey());
        assertTrue(suggestions.firstEntry().getValue().contains("account"), suggestions.toString());
        assertFalse(FBMSDictionary.contains("Acount", true, false, dic));
        // Suggestions for a capitalized misspelling are themselves capitalized.
        assertTrue(FBMSDictionary.getSuggestions(dic).firstEntry().getValue().contains("Account"));
        assertTrue(FBMSDictionary.contains("account", true, true, dic));
        // A successful check with the second argument true clears the stored suggestions, so
        // getSuggestions reflects only the latest check.
        assertTrue(FBMSDictionary.getSuggestions(dic).isEmpty());

        FBMSDictionary.addUserDefinedWord("Qwertz", dic);
        assertTrue(FBMSDictionary.contains("Qwertz", false, true, dic));
    }
}

/*
 * Tests the tour operator registry lookup against a local HTTP server that builds its listings,
 * cards and index from the registry.txt resource, plus two extra queries that give an empty 200
 * page and a 500. The registry and index URLs and the data folder are passed as system properties,
 * which are set before any lookup runs. Each test gets its own temporary data folder, so an index
 * cached in one test can't steer another. The cases cover a full card, each failure result, the
 * index shortcut, the offline switch and name consolidation.
 */
package agent.touroperator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import agent.touroperator.FederalRegisterSearch.Result;

import com.sun.net.httpserver.HttpServer;

import core.AbstractApplication;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.RegistrySite;

class FederalRegisterTest {
    /**
     * A single server serves the whole class: startSite starts it and stopSite stops it, and it is
     * static so those static hooks can reach it.
     */
    private static HttpServer server;

    /**
     * JUnit makes a fresh folder for each test, and useDataDir points app.dataDir at it;
     * AppParams.dataDir reads that property on every call.
     */
    @TempDir
    Path dataDir;

    @BeforeAll
    static void startSite() throws Exception {
        RegistrySite site = new RegistrySite(Path.of(FederalRegisterTest.class.getResource("/registry.txt").toURI()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the stand-in never gives an empty page or a server error: these two queries do
        server.createContext("/", ex -> {
            // String.valueOf turns a missing query into "null", so the equals calls below can't
            // throw.
            String q = String.valueOf(ex.getRequestURI().getQuery());
            if (q.equals("query=EMPTY") || q.equals("query=FAIL")) {
                // A length of -1 sends no body: EMPTY gives a 200 with an empty page and FAIL
                // gives a 500, which WebClient.getString turns into an IOException.
                ex.sendResponseHeaders(q.equals("query=EMPTY") ? 200 : 500, -1);
                ex.close();
            } else {
                site.handle(ex);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("touroperator.registryUrl", base);
        System.setProperty("touroperator.indexUrl", base + "/download/agent/touroperator-registry-index.txt");
    }

    @AfterAll
    static void stopSite() {
        server.stop(0);
    }

    @BeforeEach
    void useDataDir() {
        // This runs before each test, so the property always names that test's own TempDir.
        System.setProperty("app.dataDir", dataDir.toString());
    }

    /**
     * The results are copied into a list so that the tests can index them with get.
     */
    private static List<FederalRegisterSearch> lookUp(String... numbers) throws Exception {
        FederalRegister register = new FederalRegister(Arrays.asList(numbers));
        register.execute();
        return new ArrayList<>(register.get());
    }

    /**
     * The month is 1-based, as in DateUtils.date, but the arguments come in year, month, day
     * order.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @Test
    void searchFindsTheCardWithItsGuarantees() throws Exception {
        FederalRegisterSearch s = lookUp("РА 000651").get(0);
        assertEquals(Result.OK, s.getResult());
        FederalRegisterData d = s.getData();
        assertEquals("РА 000651", d.number); // a non-breaking space on the card
        assertEquals("ООО \"Тур\"", d.legalName);
        assertEquals("Общество с ограниченной ответственностью \"Тур\"", d.legalFullName);
        assertEquals("101000, г. Москва, ул. Мясницкая, д. 1", d.address);
        assertEquals("101000, г. Москва, ул. Мясницкая, д. 2 ", d.legalAddress); // cut at the quote
        assertEquals("7701000001", d.inn);
        assertEquals("tour.example", d.website);
        assertEquals(2, d.guarantees.size());

        FederalRegisterData.FinGuarantee g = d.guarantees.get(0);
        assertEquals("Договор страхования", g.means);
        assertEquals("№ 12", g.contractNumber);
        assertEquals(day(2016, 1, 28), g.contractDate);
        assertEquals(day(2016, 1, 9), g.contractFrom);
        assertEquals(day(2017, 2, 8), g.contractUntil);
        // BigDecimal.equals compares scale too, so the parsed amount must keep two decimals;
        // 50000000 would fail.
        assertEquals(new BigDecimal("50000000.00"), g.amount);
        assertEquals("СПАО \"Гарант\"", g.organizationName);
        assertEquals("115035, г. Москва, ул. Садовническая, д. 3", g.organizationLegalAddress);
        assertEquals("115035, г. Москва, а/я 5", g.organizationAddress);

        g = d.guarantees.get(1);
        assertEquals("Банковская гарантия", g.means);
        assertEquals("№ БГ-7", g.contractNumber);
        assertEquals(day(2017, 3, 15), g.contractDate);
        // Dates and an amount that the card lacks come back as null instead of failing the lookup.
        assertNull(g.contractFrom);
        assertNull(g.contractUntil);
        assertNull(g.amount); // "не указан"
        assertEquals("Банк \"Север\"", g.organizationName);
    }

    @Test
    void failuresGiveOneResultPerNumberInOrder() throws Exception {
        // Each number gets its own result at its own position, whatever the others give.
        List<FederalRegisterSearch> res = lookUp("РА 999999", "РА 65", "EMPTY", "FAIL");
        assertEquals(Arrays.asList(Result.NumberNotFound, Result.NumberCheckingError, Result.NoHTML, Result.GetFailure),
                Arrays.asList(res.stream().map(FederalRegisterSearch::getResult).toArray()));
        res.forEach(s -> assertNull(s.getData()));
    }

    @Test
    void indexLeadsStraightToTheCard() throws Exception {
        // the search knows no РА 999999: only the index's id reaches card 13
        Path index = dataDir.resolve("cache/touroperator-registry-index.txt");
        Files.createDirectories(index.getParent());
        Files.writeString(index, "РА 000100 12\nРА 999999 13\nРТО 000001 11\n");
        FederalRegisterSearch s = lookUp("РА 999999").get(0);
        assertEquals(Result.OK, s.getResult());
        assertEquals("РТО 000700", s.getData().number);
    }

    @Test
    void checkCachedDownloadsTheIndexUnlessOffline() throws Exception {
        Path index = dataDir.resolve("cache/touroperator-registry-index.txt");
        // The switch is static and shared, so the finally block restores it even when the
        // assertion fails; otherwise later tests would run offline.
        AbstractApplication.offlineMode = true;
        try {
            TouroperatorRegistryIndex.SELF.checkCached();
            // Absence can only be shown after a wait, so the offline call is given 500 ms to show
            // it wrote nothing.
            Thread.sleep(500);
            assertFalse(Files.exists(index));
        } finally {
            AbstractApplication.offlineMode = false;
        }
        TouroperatorRegistryIndex.SELF.checkCached();
        // The server sorts the index by number as plain strings, so "РА 000651" comes before "РА
        // 65" because '0' sorts before '6'.
        String expected = "РА 000651 11\nРА 65 12\nРТО 000700 13\n", text = "";
        // Polls up to 100 times at 100 ms, about 10 s, and stops once the file matches, because
        // the test doesn't assume the file is written when checkCached returns.
        for (int i = 0; i < 100 && !text.equals(expected); ++i) {
            Thread.sleep(100);
            text = Files.exists(index) ? Files.readString(index, StandardCharsets.UTF_8) : "";
        }
        assertEquals(expected, text);
    }

    @Test
    void consolidateJoinsQuotedNamesAndSumsAmounts() {
        // The expected names take the last quoted part ("СПАО \"Гарант\"" gives Гарант, and the
        // unbalanced "АО \"Банк \"Север\"" gives Север) and keep an unquoted name whole; the
        // amounts sum to 30 + 20 + 5 = 55.
        FederalRegister.Consolidated c = FederalRegister.consolidate(Arrays.asList(
                new FederalRegister.ConsolidationValues("СПАО \"Гарант\"", 30),
                new FederalRegister.ConsolidationValues("АО \"Банк \"Север\"", 20),
                new FederalRegister.ConsolidationValues("Фонд", 5)));
        assertEquals("Гарант, Север, Фонд", c.organizationNames);
        assertEquals(55, c.totalAmount);
    }
}

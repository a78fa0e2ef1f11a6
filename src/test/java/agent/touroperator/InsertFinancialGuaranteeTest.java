/*
 * Tests FederalRegister.insertFinancialGuarantee on an in-memory H2 database that
 * touroperator-schema.sql builds for each test. One case stores a full insurance guarantee with a
 * ChangelogSession and checks every column as well as the single changelog row. The other stores a
 * bank guarantee with null dates and amount and no session, then checks that NULLs are stored and
 * no changelog row appears.
 */
package agent.touroperator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import changelog.ChangelogSession;

import common.db.Conn;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InsertFinancialGuaranteeTest {
    /**
     * An unnamed H2 in-memory database belongs to this one connection, so each test starts with
     * empty tables.
     */
    private Connection c;

    @BeforeEach
    void open() throws Exception {
        // INIT runs the schema script on connect, which creates the tables before the test body
        // runs.
        c = DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:touroperator-schema.sql'");
    }

    @AfterEach
    void close() throws Exception {
        // Closing the connection discards the unnamed database along with all rows written.
        c.close();
    }

    private ResultSet query(String sql) throws Exception {
        return c.createStatement().executeQuery(sql);
    }

    @Test
    void storesTheGuaranteeAndItsChangelog() throws Exception {
        FederalRegisterData.FinGuarantee g = new FederalRegisterData.FinGuarantee("Договор страхования", "№ 12",
                new GregorianCalendar(2016, 0, 28).getTime(), new GregorianCalendar(2016, 0, 9).getTime(),
                new GregorianCalendar(2017, 1, 8).getTime(), new BigDecimal("50000000.00"), "СПАО \"Гарант\"",
                "115035, г. Москва, а/я 5", "115035, г. Москва, ул. Садовническая, д. 3");
        FederalRegister.insertFinancialGuarantee("РА 000651", g, 7, new ChangelogSession("ivanov"), new Conn(c));

        ResultSet rs = query("SELECT * FROM touroperator_financial_guarantees");
        assertTrue(rs.next());
        assertEquals("РА 000651", rs.getString("federal_register_number"));
        assertEquals("№ 12", rs.getString("contract_number"));
        // Comparing as LocalDate keeps the check to the calendar day.
        assertEquals(LocalDate.of(2016, 1, 28), rs.getDate("contract_date").toLocalDate());
        assertEquals(LocalDate.of(2016, 1, 9), rs.getDate("contract_from_date").toLocalDate());
        assertEquals(LocalDate.of(2017, 2, 8), rs.getDate("contract_until_date").toLocalDate());
        assertEquals("СПАО \"Гарант\"", rs.getString("organization_name"));
        assertEquals("115035, г. Москва, а/я 5", rs.getString("organization_address"));
        assertEquals("115035, г. Москва, ул. Садовническая, д. 3", rs.getString("organization_legal_address"));
        // BigDecimal.equals compares scale too, so the column has to return two decimals.
        assertEquals(new BigDecimal("50000000.00"), rs.getBigDecimal("amount"));
        assertEquals(7, rs.getInt("contractor"));
        assertFalse(rs.next());

        rs = query("SELECT * FROM changelog");
        assertTrue(rs.next());
        assertEquals("ivanov", rs.getString("user_name"));
        assertEquals("touroperator_financial_guarantees", rs.getString("table_name"));
        assertEquals("INSERT", rs.getString("action"));
        // Only presence is checked, since the timestamp is the time of insertion.
        assertNotNull(rs.getTimestamp("changed_at"));
        assertFalse(rs.next());
    }

    @Test
    void storesNullDatesAndAmountWithoutSession() throws Exception {
        FederalRegisterData.FinGuarantee g = new FederalRegisterData.FinGuarantee("Банковская гарантия", "№ БГ-7",
                null, null, null, null, "Банк \"Север\"", "", "");
        FederalRegister.insertFinancialGuarantee("РА 000651", g, 7, null, new Conn(c));

        ResultSet rs = query("SELECT * FROM touroperator_financial_guarantees");
        assertTrue(rs.next());
        // Null java.util.Date values must reach the table as SQL NULL.
        assertNull(rs.getDate("contract_date"));
        assertNull(rs.getDate("contract_from_date"));
        assertNull(rs.getDate("contract_until_date"));
        assertNull(rs.getBigDecimal("amount"));
        assertFalse(query("SELECT * FROM changelog").next());
    }
}

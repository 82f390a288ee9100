/*
 * Tests three rules by building a handler for one statement with RuleHost.handler and calling each
 * rule's static execute or match directly, the same way RuleHost calls them. The two comment rules
 * read a role list that withRoles encrypts into a trailing SQL comment. AdvancedMasking rewrites
 * each @#operation@#argument@#column@# marker into a CASE expression. Each test checks what the
 * rule returned and what it left in the handler's statement or symbol table. The shuffle test
 * takes its expected values from the archive database that the handler is routed to.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.activebase.dnr.DNRStatementHandler;
import com.valmeto.ilm.jreport.security.StringEncryptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three rules, called with a handler as RuleHost calls them. */
class RulesTest {

    /**
     * Only the encrypted form counts as a role comment; the same list in plain text is ignored, as
     * the unchanged-statement test shows.
     */
    private static String withRoles(String roles) throws Exception {
        return "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE -- " + StringEncryptor.encrypt(roles);
    }

    @Test
    void usersAndRolesAreTakenFromTheCommentAndTheCommentIsDropped() throws Exception {
        DNRStatementHandler handler = RuleHost.handler(withRoles("user,r1,r2,r3"));
        // The rule's result stops just before "--" and keeps the space in front of it, so only the
        // comment is dropped. The first entry of the list becomes the user and the rest become the
        // roles.
        assertEquals("SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE ", GetUsersAndRolesFromComment.execute(handler));
        assertEquals("user", handler.getSymbol("DataArchive_User"));
        // The roles are compared as a set because the test does not fix the order in which they
        // are joined.
        assertEquals(Set.of("r1", "r2", "r3"), Set.of(((String) handler.getSymbol("DataArchive_Roles")).split(",")));
    }

    @Test
    void aStatementWithoutARoleCommentComesBackUnchanged() throws Exception {
        for (String statement : new String[] { "SELECT 1", "SELECT 1 -- DAUser,Administrator" }) {
            DNRStatementHandler handler = RuleHost.handler(statement);
            assertEquals(statement, GetUsersAndRolesFromComment.execute(handler));
            // An empty table shows that the rule sets no symbol when it finds no comment it can
            // decrypt.
            assertTrue(handler.getSymbolTable().isEmpty());
        }
    }

    /**
     * Asserts the match result first, then returns the LOYALTY_ROLE symbol the rule stored, so
     * each caller checks both at once.
     */
    private static String loyaltyRole(String statement, boolean matches) throws Exception {
        DNRStatementHandler handler = RuleHost.handler(statement);
        assertEquals(matches, GetLoyaltyRoleFromComment.match(handler));
        return (String) handler.getSymbol("LOYALTY_ROLE");
    }

    @Test
    void theHighestListedLoyaltyLevelWins() throws Exception {
        // LEVEL_3 wins even though LEVEL_2 comes after it, so list order does not decide.
        assertEquals("Loyalty_PI_LEVEL_3", loyaltyRole(withRoles("User,Loyalty_PI_LEVEL_3,Operator,Loyalty_PI_LEVEL_2"), true));
        // With Administrator present, match is false and the stored role is Administrator, even
        // though a level is also listed.
        assertEquals("Administrator", loyaltyRole(withRoles("DAUser,Administrator,Loyalty_PI_LEVEL_3"), false));
    }

    @Test
    void withoutALevelTheDefaultLevelApplies() throws Exception {
        assertEquals("Loyalty_PI_DEFAULT_LEVEL", loyaltyRole(withRoles("User,Default"), true));
        // A statement with no comment at all still matches and gets the default level.
        assertEquals("Loyalty_PI_DEFAULT_LEVEL", loyaltyRole("SELECT 1", true));
        assertEquals("Loyalty_PI_DEFAULT_LEVEL", loyaltyRole("SELECT 1 -- DAUser,Loyalty_PI_LEVEL_3", true));
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so the count stays right when the text ends
        // with part; "aXbX" split on "X" gives three pieces, which counts as two.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void exchangeFileMarkersBecomeCases(@TempDir Path dir) throws Exception {
        // The lone "=" line yields no WHEN, "Bob=" and "X" both map to an empty value, the quote
        // in O'Brien must come out doubled, and DDMDefaultValue becomes the ELSE.
        Path file = Files.writeString(dir.resolve("gender.txt"), "=\nM=Male\nF=Female\nO=O'Brien\nBob=\nX\nDDMDefaultValue=Unknown\n");
        String statement = "SELECT @#EF@#" + file + "@#GENDER@# AS A, @#EF@#" + file + "@#SEX@# AS B FROM T";

        // Line separators are normalised to "\n" so the expected text holds on any platform.
        String masked = AdvancedMasking.execute(RuleHost.handler(statement)).replace(System.lineSeparator(), "\n");

        assertTrue(masked.startsWith("SELECT \nCASE GENDER\nWHEN "), masked);
        assertTrue(masked.contains("\nELSE 'Unknown'\nEND AS A, \nCASE SEX\nWHEN "), masked);
        assertTrue(masked.endsWith("\nELSE 'Unknown'\nEND AS B FROM T"), masked);
        // Ten is five WHEN lines for each of the two markers, which read the same file.
        assertEquals(10, count(masked, "\nWHEN "), masked);
        for (String when : new String[] { "'M' THEN 'Male'", "'F' THEN 'Female'", "'O' THEN 'O''Brien'", "'Bob' THEN ''", "'X' THEN ''" })
            assertEquals(2, count(masked, "\nWHEN " + when + "\n"), masked);
    }

    @Test
    void aMissingFileOrAnUnknownOperationLeavesTheStatementUnchanged(@TempDir Path dir) throws Exception {
        // A file that cannot be read and the unknown operation XX must both leave the whole
        // statement untouched.
        for (String statement : new String[] { "SELECT @#EF@#" + dir.resolve("missing.txt") + "@#GENDER@# FROM T", "SELECT @#XX@#a@#GENDER@# FROM T" })
            assertEquals(statement, AdvancedMasking.execute(RuleHost.handler(statement)));
    }

    @Test
    void shuffleTableMarkerMapsEachDistinctValueToOneOfThem() throws Exception {
        // LOYALTY.ADDRESS.STATE holds a NULL beside its values
        String[][] cases = { { "LOYALTY.CUSTOMER.FIRST_NAME", "FIRST_NAME", "John,Ken,Maria" }, { "LOYALTY.ADDRESS.STATE", "STATE", "CA,NY" } };
        for (String[] c : cases) {
            String masked = AdvancedMasking.execute(RuleHost.handler("SELECT @#ST@#" + c[0] + "@#" + c[1] + "@# FROM T"));

            assertTrue(masked.startsWith("SELECT " + System.lineSeparator() + "CASE " + c[1]), masked);
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            // Since "." does not cross line ends, each greedy group stays within one WHEN line.
            Matcher when = Pattern.compile("WHEN '(.*)' THEN '(.*)'").matcher(masked);
            while (when.find()) {
                keys.add(when.group(1));
                values.add(when.group(2));
            }
            Collections.sort(keys);
            Collections.sort(values);
            assertEquals(List.of(c[2].split(",")), keys);
            // Sorted keys equal the distinct non-null values and sorted values equal the keys, so
            // the mapping is a permutation of those values.
            assertEquals(keys, values);
        }
    }
}

/*
 * Picks a loyalty role from an encrypted comma list that follows the statement's last '--', stores
 * it under LOYALTY_ROLE in the handler's symbol table, and reports whether the rule matches. The
 * first list entry is skipped, and the remaining entries are checked against the known roles. A
 * missing comment, a failed decryption, or an empty or one-entry list leaves the default role. The
 * rule matches for every role except Administrator.
 */
import com.activebase.dnr.DNRStatementHandler;
import com.activebase.rule.RuleContext;
import com.activebase.util.Utility;
import com.valmeto.ilm.jreport.security.StringEncryptor;

import java.util.List;

public class GetLoyaltyRoleFromComment {

    private static final String COMMENT = "--";

    private static final String COMMA = ",";

    private static final String LOYALTY_ROLE = "LOYALTY_ROLE";

    private static final String ADMIN_ROLE = "Administrator";

    private static final String DEFAULT_ROLE = "Loyalty_PI_DEFAULT_LEVEL";

    private static final String[] DEFAULT_ROLES = { "USER", "Default" };

    private static final String[] ROLES = { "Loyalty_PI_LEVEL_0", "Loyalty_PI_LEVEL_1",
            "Loyalty_PI_LEVEL_2", "Loyalty_PI_LEVEL_3", "Loyalty_PI_DEFAULT_LEVEL", "Administrator"};

    public static boolean match(RuleContext ctx) {

        DNRStatementHandler handler = (DNRStatementHandler) ctx;

        String loyaltyRole = DEFAULT_ROLE;

        String stmt = handler.getStatement();

        // The statement must not be null; everything after the last '--' is treated as the
        // encrypted comment.
        int index = stmt.lastIndexOf(COMMENT);

        if (index == -1) {
            handler.getSymbolTable().put(LOYALTY_ROLE, loyaltyRole);
            return true;
        }

        String comment;

        try {
            comment = StringEncryptor.decrypt(stmt.substring(index + COMMENT.length()));
        } catch (Exception ex) {
            handler.getSymbolTable().put(LOYALTY_ROLE, loyaltyRole);
            return true;
        }

        List<String> roles = Utility.stringToList(comment, COMMA);

        if (roles.isEmpty()) {
            handler.getSymbolTable().put(LOYALTY_ROLE, loyaltyRole);
            return true;
        } else if (roles.size() > 1) {
            boolean found = false;

            // There is no break, so the matching entry latest in ROLES wins; for example,
            // 'bob,Loyalty_PI_LEVEL_1,Administrator' gives Administrator. Matching uses equals, so
            // case must be exact.
            for (int i = 0; i < ROLES.length; i++) {
                int size = roles.size();
                for (int j = 1; j < size; j++) {
                    if (ROLES[i].equals(roles.get(j))) {
                        loyaltyRole = ROLES[i];
                        found = true;
                    }
                }

            }

            // Runs only when no ROLES entry matched; USER or Default yields the same default role
            // that was already set.
            for (int i = 0; !found && i < DEFAULT_ROLES.length; i++) {
                int size = roles.size();
                for (int j = 1; j < size; j++) {
                    if (DEFAULT_ROLES[i].equals(roles.get(j))) {
                        loyaltyRole = DEFAULT_ROLE;
                        found = true;
                        break;
                    }
                }

            }

        }

        handler.getSymbolTable().put(LOYALTY_ROLE, loyaltyRole);

        // Writes the statement back unchanged, comment included.
        handler.setStatement(stmt);

        return !loyaltyRole.equals(ADMIN_ROLE);

    }

}

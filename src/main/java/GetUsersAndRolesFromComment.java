/*
 * Strips the encrypted comment after the last '--' from a statement when it decrypts to a comma
 * list of at least two entries. The first entry is stored as DataArchive_User, and the rest,
 * shuffled and comma-joined, as DataArchive_Roles. In every other case the statement comes back
 * untouched.
 */
import com.activebase.dnr.DNRStatementHandler;
import com.activebase.rule.RuleContext;
import com.activebase.util.Utility;
import com.valmeto.ilm.jreport.security.StringEncryptor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GetUsersAndRolesFromComment {

    private static final String DATA_ARCHIVE_USER = "DataArchive_User";

    private static final String DATA_ARCHIVE_ROLES = "DataArchive_Roles";

    private static final String COMMENT = "--";

    private static final String COMMA = ",";

    private static final String EMPTY = "";

    public static String execute(RuleContext ctx) {

        DNRStatementHandler handler = (DNRStatementHandler) ctx;

        String stmt = handler.getStatement();

        // The statement must not be null.
        int index = stmt.lastIndexOf(COMMENT);

        if(index == -1) {
            return stmt;
        }

        String comment;

        try {
            comment = StringEncryptor.decrypt(stmt.substring(index + COMMENT.length()));
        } catch (Exception ex) {
            return stmt;
        }

        List<String> roles = Utility.stringToList(comment, COMMA); // 1. split by delimiter

        // A list holding only a user, with no role, leaves both symbols unset and keeps the
        // comment in the statement.
        if(roles.size() < 2) {
            return stmt;
        }

        Map symbolTable = handler.getSymbolTable();

        symbolTable.put(DATA_ARCHIVE_USER, roles.remove(0)); // 2. remove first element (user) and store it

        if(roles.isEmpty()) {
            symbolTable.put(DATA_ARCHIVE_ROLES, EMPTY);
        } else {
            // For example, 'alice,r1,r2' stores alice as the user and then 'r1,r2' or 'r2,r1' as
            // the roles.
            Collections.shuffle(roles); // 3. randomize roles
            symbolTable.put(DATA_ARCHIVE_ROLES, Utility.listToString(roles, COMMA)); // 4. result
        }

        // Drops the '--' and everything after it.
        return stmt.substring(0, index);
    }
}

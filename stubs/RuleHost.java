/*
 * Stand-in for the masking server's part, which can't be had: it creates a DNRStatementHandler
 * for the statement, routed to the archive through the stand-in driver (URL from the setting
 * -Darchive.url), calls the rule class's static execute or match with it, and prints what the
 * rule returned, the handler's statement and its symbol table.
 *
 * Usage: RuleHost <RuleClass> "<statement>"
 */
import com.activebase.dnr.DNRStatementHandler;
import com.activebase.dnr.Database;
import com.activebase.dnr.RoutingAction;
import com.activebase.rule.RuleContext;

import java.lang.reflect.Method;

public class RuleHost {

    /** The handler for one statement, routed to the archive through the stand-in driver. */
    static DNRStatementHandler handler(String statement) throws ClassNotFoundException {
        Class.forName("com.valmeto.fas.jdbc.Driver");
        String url = System.getProperty("archive.url", "jdbc:infafas://localhost:8801/SAMPLEDATA");
        return new DNRStatementHandler(statement, new RoutingAction(new Database(url, "dba", "dba")));
    }

    public static void main(String[] args) throws Exception {
        DNRStatementHandler handler = handler(args[1]);
        Class<?> rule = Class.forName(args[0]);
        Method method;
        try {
            method = rule.getMethod("execute", RuleContext.class);
        } catch (NoSuchMethodException ex) {
            method = rule.getMethod("match", RuleContext.class);
        }
        System.out.println("Returned:\t" + method.invoke(null, handler));
        System.out.println("Statement:\t" + handler.getStatement());
        System.out.println("Symbol table:\t" + handler.getSymbolTable());
    }
}

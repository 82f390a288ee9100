/*
 * Rewrites a SQL statement by replacing each marker of the form @#op@#arg@#expr@# with a CASE
 * expression that maps values of expr to substitutes. execute finds the markers through getGroups.
 * It then asks getSQLCaseForExchange (op EF, arg a file name) or getSQLCaseForShuffle (op ST, arg
 * a qualified column) for the WHEN/THEN/ELSE/END text, which both produce through buildSQLCase.
 * That text is cached per argument in two static maps along with its build time, and is rebuilt
 * once it is older than a refresh interval read from handler symbols. Any failure returns the
 * statement as it came in.
 */
import com.activebase.dnr.DNRStatementHandler;
import com.activebase.logging.TraceFacility;
import com.activebase.rule.RuleContext;
import com.activebase.util.Utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdvancedMasking {

    private static final TraceFacility.Logger myLog = TraceFacility.getLogger(AdvancedMasking.class);

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final String FILENAME_NOT_PROVIDED = "Filename not provided.";

    private static final String DATABASE_OR_TABLE_NOT_PROVIDED = "Database or table not provided.";

    private static final String DELIMITER_NOT_FOUND = "Invalid file format: delimiter not found.";

    private static final String UNKNOWN_OPERATION = "Unknown operation: ";

    private static final String EXCEPTION_OCCURED = "Exception occured.";

    private static final String FOUND_GROUP = "Found group: ";

    /**
     * DOTALL lets a marker field span line breaks.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE;

    /**
     * Group 1 is the operation, group 2 the file name or qualified column, and group 3 the
     * expression placed after CASE. The reluctant quantifiers stop each field at the next @#, so
     * '@#EF@#map.txt@#name@#' yields EF, map.txt and name.
     */
    private static final Pattern PATTERN = Pattern.compile("@#(.*?)@#(.*?)@#(.*?)@#", FLAGS);

    private static final String UTF_8 = "UTF-8";

    private static final String ADVANCED_MASKING = "AdvancedMasking";

    private static final String EXECUTE = " execute: ";

    private static final String EXCHANGE_FILE = "EF";

    private static final String SHUFFLE_TABLE = "ST";

    /**
     * Key that, when present in the mapping, supplies the ELSE value instead of becoming a WHEN
     * branch.
     */
    private static final String DDM_DEFAULT_VALUE = "DDMDefaultValue";

    /**
     * ELSE value used when the mapping has no DDMDefaultValue entry or an empty one.
     */
    private static final String NOT_FOUND = "Not found";

    private static final String QUOTE = "'";

    private static final String TWO_QUOTE = "''";

    private static final String EMPTY = "";

    private static final String CASE = LINE_SEPARATOR + "CASE ";

    private static final String WHEN = LINE_SEPARATOR + "WHEN ";

    private static final String THEN = " THEN ";

    private static final String ELSE = LINE_SEPARATOR + "ELSE ";

    private static final String END = LINE_SEPARATOR + "END";

    private static final String SELECT_DISTINCT = "SELECT DISTINCT ";

    private static final String FROM = " FROM ";

    private static final String DOT = ".";

    private static final String REFRESH_INTERVAL_FOR_EXCHANGE = "RefreshIntervalForExchange";

    private static final String REFRESH_INTERVAL_FOR_SHUFFLE = "RefreshIntervalForShuffle";

    /**
     * In minutes: execute multiplies by 60 * 1000, so 480 minutes become 28,800,000 ms.
     */
    private static final long REFRESH_INTERVAL_FOR_EXCHANGE_DEFAULT = 8 * 60;

    private static final long REFRESH_INTERVAL_FOR_SHUFFLE_DEFAULT = 8 * 60;

    /**
     * Keyed by file name; each Data holds the built CASE body and the time it was built, and is
     * shared by all callers.
     */
    private static final ConcurrentHashMap<String, Data> exchangeFileMap = new ConcurrentHashMap<String, Data>();

    /**
     * Keyed by the qualified column text given after ST.
     */
    private static final ConcurrentHashMap<String, Data> shuffleTableMap = new ConcurrentHashMap<String, Data>();

    /**
     * Returns null for a null statement, and the statement unchanged when it has no markers or
     * when any marker fails. Otherwise it returns the statement with every marker replaced.
     */
    public static String execute(RuleContext ctx) {

        DNRStatementHandler handler = (DNRStatementHandler)ctx;

        String stmt = handler.getStatement();

        if(stmt == null)
            return null;

        if(myLog.isDebugEnabled())
            myLog.debug(ADVANCED_MASKING + EXECUTE + stmt);

        List<List<String>> groups = getGroups(stmt);

        if(groups == null)
            return handler.getStatement();

        // Symbol values are minutes, turned into milliseconds here. They are read again on each
        // call, so a changed symbol takes effect on the next statement.
        long refreshIntervalForExchange = Utility.getLong(handler.getSymbol(REFRESH_INTERVAL_FOR_EXCHANGE), REFRESH_INTERVAL_FOR_EXCHANGE_DEFAULT) * 60 * 1000;
        long refreshIntervalForShuffle = Utility.getLong(handler.getSymbol(REFRESH_INTERVAL_FOR_SHUFFLE), REFRESH_INTERVAL_FOR_SHUFFLE_DEFAULT) * 60 * 1000;

        int size = groups.size();

        for(int i=0; i<size; i++) {

            List<String> group = groups.get(i);

            // Index 0 is the whole marker text, 1 the operation, 2 the argument and 3 the
            // expression, as built by getGroups.
            String operation = group.get(1);

            String sqlCase;

            try {

                // Operation names are compared ignoring case, so 'ef' and 'St' are accepted too.
                if(operation.equalsIgnoreCase(EXCHANGE_FILE))
                    sqlCase = getSQLCaseForExchange(handler, group.get(2), refreshIntervalForExchange);
                else if(operation.equalsIgnoreCase(SHUFFLE_TABLE))
                    sqlCase = getSQLCaseForShuffle(handler, group.get(2), refreshIntervalForShuffle);
                else
                    throw new Exception(UNKNOWN_OPERATION + operation);
            } catch(Exception ex) {
                myLog.error(EXCEPTION_OCCURED, ex);
                // Returns the handler's statement rather than stmt, so markers already replaced
                // earlier in this loop are dropped and no partial rewrite is returned.
                return handler.getStatement();
            }

            // String.replace swaps every identical copy of the marker, so a repeated marker is
            // fully rewritten on its first pass. For example, '@#EF@#m.txt@#name@#' becomes CASE,
            // then name, then the WHEN...END text.
            stmt = stmt.replace(group.get(0), CASE + group.get(3) + sqlCase);
        }

        return stmt;
    }

    /**
     * Returns null for a null or empty statement and when nothing matches; otherwise it returns
     * one four-entry list per match, in the order found.
     */
    private static List<List<String>> getGroups(String stmt) {

        if(stmt == null || stmt.isEmpty())
            return null;

        ArrayList<List<String>> groups = null;

        Matcher matcher = PATTERN.matcher(stmt);

        while(matcher.find()) {

            if(groups == null)
                groups = new ArrayList<List<String>>();

            ArrayList<String> group = new ArrayList<String>();

            // groupCount is 3 for PATTERN, so the loop adds four entries including group 0.
            int groupCount = matcher.groupCount();

            for(int i=0; i<=groupCount; i++) {

                group.add(matcher.group(i));

                if(myLog.isDebugEnabled())
                    myLog.debug(FOUND_GROUP + group.get(i));
            }

            if(!group.isEmpty()) {
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * Reloads the file when it is not cached yet or when the cached copy is older than
     * refreshInterval ms; otherwise it returns the cached CASE body without opening the file. Two
     * threads may both reload the same stale entry, in which case the later put replaces the
     * earlier one.
     */
    private static String getSQLCaseForExchange(DNRStatementHandler handler, String filename, long refreshInterval) throws Exception {

        if(filename == null || filename.isEmpty())
            throw new Exception(FILENAME_NOT_PROVIDED);

        Data data = exchangeFileMap.get(filename);

        if(data == null || System.currentTimeMillis() > data.getTime() + refreshInterval) {

            BufferedReader reader = null;

            Properties properties;

            try{
                // The file name is opened as given, so a relative name resolves against the
                // working directory.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), UTF_8));
                // The first line is the delimiter for all remaining lines; a missing or empty
                // first line aborts the load.
                String delimiter = reader.readLine();

                if(delimiter == null || delimiter.isEmpty())
                    throw new Exception(DELIMITER_NOT_FOUND);

                properties = new Properties();

                String line;
                int index;
                int delimiterLength = delimiter.length();

                while((line = reader.readLine()) != null) {
                    // Only the first occurrence of the delimiter splits the line: with delimiter
                    // '=>', 'a=>b=>c' maps 'a' to 'b=>c'. A line without the delimiter maps the
                    // whole line to an empty string, and a repeated key keeps the value from its
                    // last line.
                    index = line.indexOf(delimiter);
                    if(index == -1)
                        properties.setProperty(line, EMPTY);
                    else
                        properties.setProperty(line.substring(0, index), line.substring(index + delimiterLength));
                }
            } finally {

                // Close errors are swallowed so they cannot replace an exception thrown while
                // reading.
                if(reader != null) {
                    try {
                        reader.close();
                    } catch(Exception ignore) {}
                }
            }

            // The map is written only after a successful read, so a failed reload leaves the
            // previous entry in place and the next call tries again.
            data = new Data(buildSQLCase(properties), System.currentTimeMillis());

            exchangeFileMap.put(filename, data);
        }

        return data.getSqlCase();
    }

    /**
     * The argument names a column, with the table taken as everything before the last dot. For
     * example, 'sales.customers.name' runs SELECT DISTINCT sales.customers.name FROM
     * sales.customers. Caching follows the same age rule as the exchange file.
     */
    private static String getSQLCaseForShuffle(DNRStatementHandler handler, String databaseTable, long refreshInterval) throws Exception {

        if(databaseTable == null || databaseTable.isEmpty())
            throw new Exception(DATABASE_OR_TABLE_NOT_PROVIDED);

        Data data = shuffleTableMap.get(databaseTable);

        if(data == null || System.currentTimeMillis() > data.getTime() + refreshInterval) {

            int index = databaseTable.lastIndexOf(DOT);

            // No dot, or a dot only at position 0, leaves no table part.
            if(index <= 0)
                throw new Exception(DATABASE_OR_TABLE_NOT_PROVIDED);

            Connection con = null;

            Statement statement = null;

            ArrayList<String> list = new ArrayList<String>(); // original values

            try {
                // Uses a connection from the handler's routing action database, closed in the
                // finally block.
                con = handler.getRoutingAction().getDatabase().getConnection();

                statement = con.createStatement();

                // Closing the statement in finally also closes this ResultSet, as JDBC defines.
                ResultSet rs = statement.executeQuery(SELECT_DISTINCT + databaseTable +
                        FROM + databaseTable.substring(0, index));

                while(rs.next()) {
                    String value = rs.getString(1);
                    if(value != null) // a NULL matches no WHEN and can't be put in Properties
                        list.add(value);
                }
            } finally {
                if(statement != null) {
                    try {
                        statement.close();
                    } catch(Exception ignore) {}
                }
                if(con != null) {
                    try {
                        con.close();
                    } catch(Exception ignore) {}
                }
            }

            Properties properties = new Properties(); // original value -> shuffled value

            // With no values the mapping stays empty and the CASE has only its ELSE branch.
            if(!list.isEmpty()) {

                // Pairs each distinct value with the value at the same position in a shuffled
                // copy, giving a random permutation in which a value may map to itself. For
                // example, [a, b, c] shuffled to [c, a, b] yields a->c, b->a and c->b.
                ArrayList<String> shuffleList = new ArrayList<String>(list);
                Collections.shuffle(shuffleList);

                int size = list.size();

                for(int i=0; i<size; i++) {
                    properties.put(list.get(i), shuffleList.get(i));
                }
            }

            data = new Data(buildSQLCase(properties), System.currentTimeMillis());

            shuffleTableMap.put(databaseTable, data);
        }

        return data.getSqlCase();
    }

    /**
     * Removes DDMDefaultValue from the given Properties, so the caller's map is changed. Branch
     * order follows Properties iteration, not file or query order. A column value spelled
     * DDMDefaultValue makes its shuffled partner the ELSE value.
     */
    private static String buildSQLCase(Properties properties) {

        if(properties == null)
            return null;

        String defaultValue = properties.getProperty(DDM_DEFAULT_VALUE);

        if(defaultValue == null || defaultValue.isEmpty())
            defaultValue = NOT_FOUND;

        properties.remove(DDM_DEFAULT_VALUE);

        StringBuilder builder = new StringBuilder();

        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();

        Map.Entry<Object, Object> entry;

        while(it.hasNext()) {
            entry = it.next();
            // Each single quote in keys and values is doubled, so O'Brien becomes 'O''Brien'. A
            // single entry a -> b produces WHEN 'a' THEN 'b' followed by ELSE 'Not found' END,
            // with each clause on its own line.
            builder.append(WHEN).
                    append(QUOTE).append(((String)entry.getKey()).replaceAll(QUOTE, TWO_QUOTE)).append(QUOTE).
                    append(THEN).
                    append(QUOTE).append(((String)entry.getValue()).replaceAll(QUOTE, TWO_QUOTE)).append(QUOTE);
        }

        builder.append(ELSE).append(QUOTE).
                append(defaultValue.replaceAll(QUOTE, TWO_QUOTE)).
        append(QUOTE).append(END);

        return builder.toString();
    }

    @Override
    public String toString() {
        return ADVANCED_MASKING;
    }

    /**
     * Cached CASE body plus the System.currentTimeMillis value at which it was built; callers
     * compare that value against the refresh interval.
     */
    private static final class Data {

        private String sqlCase;
        private long time;

        public Data(String sqlCase, long time) {

            this.sqlCase = sqlCase;
            this.time = time;
        }

        public String getSqlCase() {
            return sqlCase;
        }

        public long getTime() {
            return time;
        }
    }
}

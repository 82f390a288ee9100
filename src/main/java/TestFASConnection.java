/*
 * Runs one SQL query, chosen by index from a fixed array, against a JDBC source and prints each
 * result row to standard output. main parses and range-checks the index. For a query that carries
 * a " -- " role comment, it replaces the text after the delimiter with its StringEncryptor
 * ciphertext, then hands the rewritten SQL to doIt. doIt gets a connection through getConnection,
 * which loads the driver class before asking DriverManager, then prints the rows column by column.
 * The other private helpers print decryption and encryption results and regex group matches, and
 * none of them shares state beyond the static constants.
 */
import com.activebase.util.Utility;
import com.valmeto.ilm.jreport.security.StringEncryptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestFASConnection {
    /**
     * Platform line separator, used to join the multi-line encrypted comment strings below, so the
     * exact characters between lines differ between operating systems.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String INFORMATICA_DB2_DRIVER_CLASS = "com.valmeto.jdbcx.db2.DB2DataSource";
    private static final String INFORMATICA_DB2_DRIVER_URL = "jdbc:informatica:db2://203.0.113.141:50000;DatabaseName=sample";
    private static final String IBM_DB2_DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver";
    private static final String IBM_DB2_DRIVER_URL = "jdbc:db2://203.0.113.141:50000/sample";
    private static final String INFORMATICA_ORACLE_CLASS = "com.valmeto.jdbc.oracle.OracleDriver";
    private static final String INFORMATICA_ORACLE_URL_XE = "jdbc:informatica:oracle://localhost:1521;SID=XE";
    private static final String INFORMATICA_ORACLE_USER_XE = "HR";
    private static final String INFORMATICA_ORACLE_PASSWORD_XE = "<password>";    
    private static final String INFORMATICA_DRIVER_URL_G11 = "jdbc:informatica:oracle://localhost:1522;SID=ORCL";
    private static final String INFORMATICA_USER_G11 = "HR";
    private static final String INFORMATICA_PASSWORD_G11 = "<password>"; 
    
    private static final String INFORMATICA_FAS_DRIVER_CLASS = "com.valmeto.fas.jdbc.Driver";
    private static final String INFORMATICA_FAS_DRIVER_URL = "jdbc:infafas://203.0.113.137:8800/adm";
    private static final String INFORMATICA_FAS_USER = "dba";
    private static final String INFORMATICA_FAS_PASSWORD = "dba";   
    
    /**
     * main connects with these four values; the other driver, URL and user constants above are not
     * passed to doIt by the code shown.
     */
    private static final String DDM_FAS_DRIVER_CLASS = "com.valmeto.fas.jdbc.Driver";
    private static final String DDM_FAS_DRIVER_URL = "jdbc:infafas://127.0.0.1:8801/SAMPLEDATA";
    private static final String DDM_FAS_USER = "dba";
    private static final String DDM_FAS_PASSWORD = "dba";    
    
    /**
     * Separates a query from its role list. For "select 1 -- DAUser,Loyalty_PI_LEVEL_1" the split
     * gives "select 1" and "DAUser,Loyalty_PI_LEVEL_1". Because the spaces are part of the
     * delimiter, a bare "--" with no surrounding spaces does not split.
     */
    private static final String COMMENT_DELIMITER = " -- ";
    /**
     * Used only by printEncryptedRoles to join a role list and split it again at each comma.
     */
    private static final String DELIMITER = ",";
    
    /**
     * Queries selectable by args[0]; there are 31 entries, so the valid indexes are 0 to 30. Entry
     * 0 already holds encrypted comment text, split across lines that each begin with "@". The
     * other entries are either plain SQL or SQL followed by a clear-text comma-separated role
     * list, which main encrypts before running.
     */
    private static final String[] SQL = {
                                                    "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE -- qQGmZynmFG4QVvijZOBwoZU59lfk5L/K9IT/lo4hzTIqyLguelHRwcSG2Ck3WQvWDj3GLeexpNCW" +
                                                                                                                                                                   LINE_SEPARATOR + "@O9ymKU00BgbvrPYFm3id3XPMlf1rV4VtaPZwiAWKS9aLe6wj2lAM7xFtnHXUPsFV8jl+K/6cxN7W" +
                                                                                                                                                                   LINE_SEPARATOR + "@OfdhS7u7McTKKtzMwRbRdIuwiWTs7ed4rX0cCKQxbmtMn5FKPVrS+VV3LiqhQUedFZLDpOo70+x1" +
                                                                                                                                                                   LINE_SEPARATOR + "@4mDYGICsFB/47WuiLxu4yzOxcRa3Rfm6AFUxTi47WNmjOedCvOOaRjLdTQ1gpSG9zVYCJ6Fd0A9z" +
                                                                                                                                                                   LINE_SEPARATOR + "@bW8+MbPzSAfCH6yIx/frnT+74NgfwzQuuy/hPg==" + LINE_SEPARATOR + "@",
                                                    "select CODE FROM LOYALTY.AIRPORTS -- DAUser,Administrator,User,Legal Hold User,Operator,Loyalty_PI_LEVEL_3",
                                                    "SELECT FIRST_NAME FROM LOYALTY.CUSTOMER", 
                                                    "SELECT LAST_NAME FROM LOYALTY.CUSTOMER", 
                                                    "SELECT FIRST_NAME, LAST_NAME FROM LOYALTY.CUSTOMER",  
                                                    "SELECT LAST_ACTIVITY_DATE FROM LOYALTY.CUSTOMER",
                                                    "SELECT MEMBER_SINCE_DATE FROM LOYALTY.CUSTOMER",
                                                    "SELECT MEMBERSHIP_STATUS FROM LOYALTY.CUSTOMER", 
                                                    "SELECT CREDITCARD, ID_NUM FROM LOYALTY.TICKET",
                                                    "SELECT ID_NUM FROM LOYALTY.TICKET_COUPON",
                                                    "SELECT CREDITCARD FROM LOYALTY.CUSTOMER -- DAUser,Loyalty_PI_LEVEL_0",
                                                    "SELECT ADDRESS FROM LOYALTY.ADDRESS",
                                                    "SELECT PHONE_NUMBER FROM LOYALTY.ADDRESS",
                                                    "SELECT ZIP_CODE FROM LOYALTY.ADDRESS",
                                                    "SELECT CITY FROM LOYALTY.ADDRESS",
                                                    "SELECT STATE FROM LOYALTY.ADDRESS",  
                                                    "SELECT CODE FROM LOYALTY.AIRPORTS",
                                                    "SELECT PASSENGER_NAME FROM LOYALTY.TICKET",
                                                    "SELECT FROM_CITY FROM LOYALTY.TICKET_COUPON",
                                                    "SELECT TO_CITY FROM LOYALTY.TICKET_COUPON",
                                                    "SELECT FROM_CITY, TO_CITY FROM LOYALTY.TICKET_COUPON",
                                                    "select 1 FROM LOYALTY.ADDRESS -- DAUser,Loyalty_PI_LEVEL_1",
                                                    "SELECT GENDER, CREDITCARD, MEMBERSHIP_STATUS FROM LOYALTY.CUSTOMER -- DAUser,Administrator",
                                                    "select 1 -- DAUser,Loyalty_PI_LEVEL_1, Loyalty_PI_LEVEL_2",    
                                                    "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE", 
                                                    "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE -- DAUser,Administrator,User,Legal Hold User,Operator,Loyalty_PI_LEVEL_3",
                                                    "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE -- User,Loyalty_PI_LEVEL_2,Operator,Loyalty_PI_LEVEL_3",
                                                    "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE -- User,Loyalty_PI_LEVEL_3,Operator,Loyalty_PI_LEVEL_2",
                                                    "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE -- User,Default",
                                                    "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE -- User,USER",
                                                    "SELECT EMPLOYEE_NAME FROM HR.EMPLOYEE -- User,Legal Hold User"
                                                    };
    
    /**
     * Driver -  com.valmeto.fas.jdbc.Driver<br>
     * Syntax - jdbc:infafas://[<em>Data Archive Server</em>]:[<em>port</em>]/[<em>archive resource name</em>]<br>
     * 
     * @param args: 
     *           args[0] - index in the SQL queries array
     */
    public static void main(String[] args) {
        // args[0] is required: with no arguments Java throws ArrayIndexOutOfBoundsException here
        // before any parsing. The 0 is passed to Utility.getInt as the second argument.
        int index = Utility.getInt(args[0], 0);
        
        // Accepts 0 through SQL.length - 1; for example, index 31 prints "Please specify: 0-30"
        // and ends the process with status 1 before any connection is attempted.
        if (index < 0 || index >= SQL.length) {
            System.out.println("Index is out of range. Please specify: 0-" + (SQL.length - 1));
            System.exit(1);
        }
        
        // Shows the query as stored, before any role text is encrypted, so it can be compared with
        // the "Run query" line printed later.
        System.out.println("Query to run:\t" + SQL[index]);
        
        String sql = null;
        // Entry 0 is taken as is, because its comment is already ciphertext and encrypting it
        // again would produce ciphertext of ciphertext.
        if (index == 0) {
            // the first query already carries an encrypted role comment
            sql = SQL[index];
        }
        else {
            // For index 1, "select CODE FROM LOYALTY.AIRPORTS -- DAUser,..." splits into two
            // elements; for index 2, "SELECT FIRST_NAME FROM LOYALTY.CUSTOMER" yields one.
            List<String> list = Utility.stringToList(SQL[index], COMMENT_DELIMITER);
            // A single element means the query has no role comment, so it is run without change.
            if (list.size() == 1) {
                sql =  SQL[index];
            }
            else {
                // encrypt the role list given after the comment delimiter
                try {
                    // Only element 1, the text right after the first delimiter, is replaced by its
                    // ciphertext; any text after a further delimiter is rejoined without change.
                    list.set(1, StringEncryptor.encrypt(list.get(1)));
                    // Rejoining with the same delimiter keeps the form "query -- ciphertext", so
                    // the encrypted roles stay inside an SQL line comment.
                    sql = Utility.listToString(list, COMMENT_DELIMITER);
                } catch (Exception ex) {                    
                }
            }
        }
        
        // Shows the exact text that will be sent to the server, after any encryption.
        System.out.println("Run query:\t" + sql);   
        // Every run uses the DDM_FAS driver, URL and credentials, whatever the index.
        doIt(DDM_FAS_DRIVER_CLASS, DDM_FAS_DRIVER_URL, DDM_FAS_USER, DDM_FAS_PASSWORD, sql);        
    }
    
    /**
     * Opens a connection, runs the single query and prints each row on one line, with columns
     * separated by "\t| ". For a row whose two columns are A and B it prints "A\t| B". Any
     * exception is printed as a stack trace rather than thrown, and the connection is closed in
     * the finally block whether the query succeeded or failed.
     */
    private static void doIt(String driverStr, String connStr, String user, String password, String sql) {
        Connection conn = null;
        try {            
            conn = getConnection(driverStr, connStr, user, password);
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            // The column count is read once from the result metadata. JDBC columns are numbered
            // from 1, which is why the loop below runs from 1 to cols inclusive.
            int cols = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i=1; i<=cols; i++) {                    
                    System.out.print(rs.getString(i));
                    // The separator goes only between columns, so three columns print two
                    // separators and no trailing one.
                    if (i < cols)
                        System.out.print("\t| ");                    
                }
                System.out.println();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // conn can still be null here, because getConnection returns null when the driver or
            // the connection fails. Errors from close are ignored, so they do not replace the
            // outcome already printed.
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ignore) {                    
                }
            }   
        }
    }
    
    /**
     * Class.forName loads the named driver class so DriverManager can find it for the URL. On any
     * exception the stack trace is printed and null is returned, so callers receive either a
     * connection or null, never an exception.
     */
    private static Connection getConnection(String driverStr, String connStr, String user, String password) {
        Connection conn = null;
        try {
            Class.forName(driverStr);
            conn = DriverManager.getConnection(connStr, user, password);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return conn;
    }
    
    /**
     * Joins the list with commas and splits it again, so an element that itself contains commas
     * becomes several elements. For example, ["DAUser", "x,y"] becomes ["DAUser", "x", "y"]. The
     * loop starts at 1, skipping the first element and decrypting the rest. Each decryption
     * failure is printed, and the loop moves on to the next element.
     */
    private static void printEncryptedRoles(List<String> roles) {
        roles = Utility.stringToList(Utility.listToString(roles,DELIMITER),DELIMITER);
        int size = roles.size();
        for (int i=1; i<size; i++) {
            try {
                System.out.println("Encrypted role:\t" + StringEncryptor.decrypt(roles.get(i)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }        
    }
    
    /**
     * Tries to decrypt one fixed ciphertext in four forms, then prints encryption round trips for
     * a set of role names. Each of the four decryption attempts has its own try block, so a
     * failure prints its message and the next form is still tried.
     */
    private static void printSampleRoles() {
        System.out.println();
        // The text begins with a space and is joined by LINE_SEPARATOR, with each continuation
        // line starting with "@", in the same layout as SQL entry 0 but with extra lines.
        String comment = " qQGmZynmFG4QVvijZOBwoZU59lfk5L/K9IT/lo4hzTIqyLguelHRwcSG2Ck3WQvWDj3GLeexpNCW" +
                                                                                                                                                   LINE_SEPARATOR + "@" +
                                                                                                                                                   LINE_SEPARATOR + "@" +
                                                                                                                                                   LINE_SEPARATOR + "@O9ymKU00BgbvrPYFm3id3XP" +
                                                                                                                                                   LINE_SEPARATOR + "@Mlf1rV4VtaPZwiAWKS9aLe6wj2lAM7xFtnHXUPsFV8jl+K/6cxN7W" +
                                                                                                                                                   LINE_SEPARATOR + "@OfdhS7u7McTKKtzMwRbRdIuwiWTs7ed4rX0cCKQxbmtMn5FKPVrS+VV3LiqhQUedFZLDpOo70+x1" +
                                                                                                                                                   LINE_SEPARATOR + "@4mDYGICsFB/47WuiLxu4yzOxcRa3Rfm6AFUxTi47WNmjOedCvOOaRjLdTQ1gpSG9zVYCJ6Fd0A9z" +
                                                                                                                                                   LINE_SEPARATOR + "@bW8+MbPzSAfCH6yIx/frnT+74NgfwzQuuy/hPg==" +
                                                                                                                                                   LINE_SEPARATOR + "@";
        try {
            // First form: the string exactly as built, line separators and "@" markers included.
            System.out.println("...1=" + StringEncryptor.decrypt(comment));
        } catch (Exception e) {
            System.out.println("Cannot decrypt the original encrypted comment");        
        }
        
        try {
            // Second form: every line separator is removed, while the "@" markers remain.
            // replaceAll takes a regex, and the separator characters match literally.
            System.out.println("...2=" + StringEncryptor.decrypt(comment.replaceAll(LINE_SEPARATOR,"")));
        } catch (Exception e) {
            System.out.println("Cannot decrypt the encrypted comment without the new line characters");           
        }
        
        try {
            // Third form: every comma is removed, while the line separators stay.
            System.out.println("...3=" + StringEncryptor.decrypt(comment.replaceAll(",","")));
        } catch (Exception e) {
            System.out.println("Cannot decrypt the encrypted comment without the @");           
        }
        
        try {
            // Fourth form: commas are removed first, then line separators, leaving one unbroken
            // line.
            System.out.println("...4=" + StringEncryptor.decrypt(comment.replaceAll(",","").replaceAll(LINE_SEPARATOR,"")));
        } catch (Exception e) {
            System.out.println("Cannot decrypt the encrypted comment without the @ and new line characters");           
        }        
        
         // All the encryption lines share one try block, so the first exception skips every line
         // after it.
         try {
             // Prints the ciphertext of the whole comma-joined role list as a single string.
             System.out.println(StringEncryptor.encrypt("Administrator,SYSADMIN,DEVELOPER,SCHEDULER,USER,SEARCH_USER,RETENTION_ADMINISTRATOR,TECHVIEW_USER,Legal_Hold_User,Tag_Administrator,Tag_Viewer,SECURITY_ADMINISTRATOR,EXPORT_ADMINISTRATOR,OPERATOR,REPORT_ADMIN,REPORT_VIEWER,AUDIT_LOG_VIEWER,role_1,role"));
             // Each pair calls encrypt twice: once inside decrypt, which should give back the role
             // name, and once more for the ciphertext shown after " = ".
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("Administrator")) + " = "
                     + StringEncryptor.encrypt("Administrator"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("SYSADMIN")) + " = "
                     + StringEncryptor.encrypt("SYSADMIN"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("DEVELOPER")) + " = "
                     + StringEncryptor.encrypt("DEVELOPER"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("SCHEDULER")) + " = "
                     + StringEncryptor.encrypt("SCHEDULER"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("USER")) + " = "
                     + StringEncryptor.encrypt("USER"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("SEARCH_USER")) + " = "
                     + StringEncryptor.encrypt("SEARCH_USER"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("RETENTION_ADMINISTRATOR")) + " = "
                     + StringEncryptor.encrypt("RETENTION_ADMINISTRATOR"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("TECHVIEW_USER")) + " = "
                     + StringEncryptor.encrypt("TECHVIEW_USER"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("Legal_Hold_User")) + " = "
                     + StringEncryptor.encrypt("Legal_Hold_User"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("Tag_Administrator")) + " = "
                     + StringEncryptor.encrypt("Tag_Administrator"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("Tag_Viewer")) + " = "
                     + StringEncryptor.encrypt("Tag_Viewer"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("SECURITY_ADMINISTRATOR")) + " = "
                     + StringEncryptor.encrypt("SECURITY_ADMINISTRATOR"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("EXPORT_ADMINISTRATOR")) + " = "
                     + StringEncryptor.encrypt("EXPORT_ADMINISTRATOR"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("OPERATOR")) + " = "
                     + StringEncryptor.encrypt("OPERATOR"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("REPORT_ADMIN")) + " = "
                     + StringEncryptor.encrypt("REPORT_ADMIN"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("REPORT_VIEWER")) + " = "
                     + StringEncryptor.encrypt("REPORT_VIEWER"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("AUDIT_LOG_VIEWER")) + " = "
                     + StringEncryptor.encrypt("AUDIT_LOG_VIEWER"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("role_1")) + " = "
                     + StringEncryptor.encrypt("role_1"));
             System.out.println(StringEncryptor.decrypt(StringEncryptor.encrypt("role")) + " = "
                     + StringEncryptor.encrypt("role"));
         } catch (Exception ex) {
             // ignore
         }
        System.out.println(); 
    }
    
    /**
     * Shows how a regex pulls out "@#field@#field@#field@#" blocks embedded in a query, printing
     * each match and its groups. DOTALL lets "." cross line breaks, and CASE_INSENSITIVE with
     * UNICODE_CASE makes letter matching ignore case, including non-ASCII letters.
     */
    private static void testOperationData() {
        final int flags = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE;
        
        String str = "Select xyz, @#EF@#map1.csv@#\"FIRST_NAME\"@# \"FIRST_NAME\", @#EF@#map2.csv@#\"LAST_NAME\"@# \"LAST_NAME\" FROM LOYALTY.customer";
        // The lazy ".*?" keeps each match inside one block of four markers; greedy quantifiers
        // would let the groups stretch across both blocks. The first match is
        // "@#EF@#map1.csv@#\"FIRST_NAME\"@#", with groups EF, map1.csv and "FIRST_NAME" including
        // its quotes.
        Pattern p = Pattern.compile("@#(.*?)@#(.*?)@#(.*?)@#", flags);        
        
        Matcher matcher = p.matcher(str);
        System.out.println("String: " + str);
        System.out.println("Pattern: " + matcher.pattern().toString());

        // find continues from the end of the previous match, so the sample string gives two
        // matches, the second with map2.csv and "LAST_NAME".
        while (matcher.find()) {
            System.out.println("matcher.group(): " + matcher.group());            
            int groupCount = matcher.groupCount();
            // Group 0 is the whole match and groupCount is 3, so each match prints four group
            // lines.
            for (int i=0; i<=groupCount; i++) {               
                System.out.println("Group " + i + ": " + matcher.group(i));                
            }
            
        }        
    }
}
